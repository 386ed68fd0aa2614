package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess31 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess31";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 31.
        return 2031;
    }
}
