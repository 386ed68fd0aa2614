package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess15 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess15";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 15.
        return 2015;
    }
}
