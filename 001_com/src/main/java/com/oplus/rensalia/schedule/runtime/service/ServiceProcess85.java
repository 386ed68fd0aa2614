package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess85 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess85";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 85.
        return 2085;
    }
}
