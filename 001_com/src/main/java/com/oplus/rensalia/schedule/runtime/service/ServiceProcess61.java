package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess61 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess61";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 61.
        return 2061;
    }
}
