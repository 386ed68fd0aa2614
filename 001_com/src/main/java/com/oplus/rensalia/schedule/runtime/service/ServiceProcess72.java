package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess72 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess72";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 72.
        return 2072;
    }
}
