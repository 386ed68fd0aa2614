package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess55 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess55";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 55.
        return 2055;
    }
}
