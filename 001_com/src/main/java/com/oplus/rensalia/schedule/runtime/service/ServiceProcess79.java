package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess79 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess79";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 79.
        return 2079;
    }
}
