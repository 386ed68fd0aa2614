package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess49 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess49";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 49.
        return 2049;
    }
}
