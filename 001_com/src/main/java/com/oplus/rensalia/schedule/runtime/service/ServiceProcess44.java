package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess44 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess44";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 44.
        return 2044;
    }
}
