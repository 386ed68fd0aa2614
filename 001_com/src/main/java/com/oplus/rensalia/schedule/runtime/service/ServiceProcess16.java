package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess16 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess16";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 16.
        return 2016;
    }
}
