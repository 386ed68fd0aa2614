package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess37 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess37";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 37.
        return 2037;
    }
}
