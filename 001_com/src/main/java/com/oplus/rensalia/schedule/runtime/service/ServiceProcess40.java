package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess40 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess40";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 40.
        return 2040;
    }
}
