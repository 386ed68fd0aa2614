package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess19 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess19";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 19.
        return 2019;
    }
}
