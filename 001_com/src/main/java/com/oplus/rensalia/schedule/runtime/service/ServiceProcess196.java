package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess196 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess196";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 196.
        return 2196;
    }
}
