package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess152 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess152";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 152.
        return 2152;
    }
}
