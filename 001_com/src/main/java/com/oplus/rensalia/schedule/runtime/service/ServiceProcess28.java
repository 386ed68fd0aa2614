package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess28 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess28";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 28.
        return 2028;
    }
}
