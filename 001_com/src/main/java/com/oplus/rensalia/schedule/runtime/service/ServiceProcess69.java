package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess69 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess69";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 69.
        return 2069;
    }
}
