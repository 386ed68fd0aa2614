package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess81 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess81";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 81.
        return 2081;
    }
}
