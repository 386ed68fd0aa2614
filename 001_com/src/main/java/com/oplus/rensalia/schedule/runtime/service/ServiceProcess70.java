package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess70 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess70";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 70.
        return 2070;
    }
}
