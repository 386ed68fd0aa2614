package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess198 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess198";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 198.
        return 2198;
    }
}
