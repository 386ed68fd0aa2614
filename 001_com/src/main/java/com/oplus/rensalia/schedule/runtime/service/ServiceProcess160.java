package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess160 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess160";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 160.
        return 2160;
    }
}
