package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess173 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess173";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 173.
        return 2173;
    }
}
