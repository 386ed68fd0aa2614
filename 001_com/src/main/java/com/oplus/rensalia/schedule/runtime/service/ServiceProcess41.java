package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess41 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess41";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 41.
        return 2041;
    }
}
