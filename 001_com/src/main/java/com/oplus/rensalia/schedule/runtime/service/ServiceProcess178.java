package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess178 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess178";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 178.
        return 2178;
    }
}
