package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess88 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess88";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 88.
        return 2088;
    }
}
