package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess95 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess95";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 95.
        return 2095;
    }
}
