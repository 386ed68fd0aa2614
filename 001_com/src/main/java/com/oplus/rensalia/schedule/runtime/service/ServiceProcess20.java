package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess20 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess20";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 20.
        return 2020;
    }
}
