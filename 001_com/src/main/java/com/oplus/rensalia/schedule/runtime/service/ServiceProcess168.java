package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess168 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess168";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 168.
        return 2168;
    }
}
