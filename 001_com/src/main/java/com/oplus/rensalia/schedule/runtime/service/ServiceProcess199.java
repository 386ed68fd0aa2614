package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess199 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess199";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 199.
        return 2199;
    }
}
