package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess7 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess7";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 7.
        return 2007;
    }
}
