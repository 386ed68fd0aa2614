package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess60 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess60";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 60.
        return 2060;
    }
}
