package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess94 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess94";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 94.
        return 2094;
    }
}
