package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess185 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess185";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 185.
        return 2185;
    }
}
