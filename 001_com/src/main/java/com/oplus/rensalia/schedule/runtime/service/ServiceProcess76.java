package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess76 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess76";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 76.
        return 2076;
    }
}
