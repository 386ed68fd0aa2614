package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess75 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess75";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 75.
        return 2075;
    }
}
