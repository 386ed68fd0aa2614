package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess30 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess30";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 30.
        return 2030;
    }
}
