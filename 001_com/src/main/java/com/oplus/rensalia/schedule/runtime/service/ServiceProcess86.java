package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess86 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess86";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 86.
        return 2086;
    }
}
