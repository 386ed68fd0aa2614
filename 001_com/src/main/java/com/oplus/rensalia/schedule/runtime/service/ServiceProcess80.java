package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess80 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess80";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 80.
        return 2080;
    }
}
