package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess84 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess84";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 84.
        return 2084;
    }
}
