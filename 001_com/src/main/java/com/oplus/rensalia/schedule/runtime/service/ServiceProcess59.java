package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess59 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess59";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 59.
        return 2059;
    }
}
