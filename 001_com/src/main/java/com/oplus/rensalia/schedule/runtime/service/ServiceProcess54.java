package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess54 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess54";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 54.
        return 2054;
    }
}
