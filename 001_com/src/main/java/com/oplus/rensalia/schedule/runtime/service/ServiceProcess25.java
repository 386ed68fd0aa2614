package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess25 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess25";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 25.
        return 2025;
    }
}
