package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess192 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess192";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 192.
        return 2192;
    }
}
