package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess24 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess24";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 24.
        return 2024;
    }
}
