package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess33 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess33";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 33.
        return 2033;
    }
}
