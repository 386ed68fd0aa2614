package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess22 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess22";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 22.
        return 2022;
    }
}
