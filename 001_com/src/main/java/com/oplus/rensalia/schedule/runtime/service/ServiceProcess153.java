package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess153 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess153";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 153.
        return 2153;
    }
}
