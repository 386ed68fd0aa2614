package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess187 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess187";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 187.
        return 2187;
    }
}
