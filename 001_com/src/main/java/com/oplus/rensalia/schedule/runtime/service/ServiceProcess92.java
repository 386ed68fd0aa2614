package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess92 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess92";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 92.
        return 2092;
    }
}
