package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess67 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess67";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 67.
        return 2067;
    }
}
