package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess197 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess197";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 197.
        return 2197;
    }
}
