package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess26 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess26";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 26.
        return 2026;
    }
}
