package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess63 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess63";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 63.
        return 2063;
    }
}
