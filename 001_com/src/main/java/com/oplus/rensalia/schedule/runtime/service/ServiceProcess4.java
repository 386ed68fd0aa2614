package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess4 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess4";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 4.
        return 2004;
    }
}
