package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess179 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess179";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 179.
        return 2179;
    }
}
