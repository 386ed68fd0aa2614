package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess23 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess23";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 23.
        return 2023;
    }
}
