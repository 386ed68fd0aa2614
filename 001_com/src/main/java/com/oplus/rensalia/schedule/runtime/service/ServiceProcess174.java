package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess174 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess174";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 174.
        return 2174;
    }
}
