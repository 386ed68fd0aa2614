package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess56 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess56";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 56.
        return 2056;
    }
}
