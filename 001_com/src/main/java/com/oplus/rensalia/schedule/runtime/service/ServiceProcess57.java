package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess57 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess57";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 57.
        return 2057;
    }
}
