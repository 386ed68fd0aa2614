package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess65 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess65";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 65.
        return 2065;
    }
}
