package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess170 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess170";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 170.
        return 2170;
    }
}
