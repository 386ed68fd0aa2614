package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess48 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess48";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 48.
        return 2048;
    }
}
