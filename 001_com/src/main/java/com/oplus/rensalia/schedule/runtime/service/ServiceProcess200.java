package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess200 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess200";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 200.
        return 2200;
    }
}
