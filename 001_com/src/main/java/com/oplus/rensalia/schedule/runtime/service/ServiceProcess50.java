package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess50 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess50";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 50.
        return 2050;
    }
}
