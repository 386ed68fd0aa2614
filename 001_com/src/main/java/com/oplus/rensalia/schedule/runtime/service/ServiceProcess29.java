package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess29 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess29";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 29.
        return 2029;
    }
}
