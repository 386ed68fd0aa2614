package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess74 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess74";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 74.
        return 2074;
    }
}
