package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess45 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess45";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 45.
        return 2045;
    }
}
