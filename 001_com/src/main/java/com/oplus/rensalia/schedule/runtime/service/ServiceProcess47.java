package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess47 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess47";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 47.
        return 2047;
    }
}
