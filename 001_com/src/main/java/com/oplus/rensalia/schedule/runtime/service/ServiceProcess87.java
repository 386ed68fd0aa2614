package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess87 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess87";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 87.
        return 2087;
    }
}
