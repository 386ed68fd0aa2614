package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess71 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess71";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 71.
        return 2071;
    }
}
