package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess151 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess151";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 151.
        return 2151;
    }
}
