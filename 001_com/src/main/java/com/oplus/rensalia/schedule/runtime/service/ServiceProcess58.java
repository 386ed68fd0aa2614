package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess58 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess58";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 58.
        return 2058;
    }
}
