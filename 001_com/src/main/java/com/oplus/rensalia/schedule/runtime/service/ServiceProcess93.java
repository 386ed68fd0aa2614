package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess93 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess93";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 93.
        return 2093;
    }
}
