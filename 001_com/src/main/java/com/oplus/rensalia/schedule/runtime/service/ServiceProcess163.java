package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess163 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess163";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 163.
        return 2163;
    }
}
