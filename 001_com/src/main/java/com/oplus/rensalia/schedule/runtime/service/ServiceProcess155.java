package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess155 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess155";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 155.
        return 2155;
    }
}
