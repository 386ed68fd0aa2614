package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess83 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess83";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 83.
        return 2083;
    }
}
