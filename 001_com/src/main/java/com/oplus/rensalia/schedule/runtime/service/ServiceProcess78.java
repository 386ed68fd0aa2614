package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess78 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess78";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 78.
        return 2078;
    }
}
