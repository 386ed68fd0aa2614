package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess186 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess186";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 186.
        return 2186;
    }
}
