package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess8 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess8";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 8.
        return 2008;
    }
}
