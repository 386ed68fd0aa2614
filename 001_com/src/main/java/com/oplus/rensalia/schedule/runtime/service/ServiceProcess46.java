package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess46 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess46";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 46.
        return 2046;
    }
}
