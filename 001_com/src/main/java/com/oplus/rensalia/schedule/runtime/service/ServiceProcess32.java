package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess32 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess32";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 32.
        return 2032;
    }
}
