package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess176 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess176";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 176.
        return 2176;
    }
}
