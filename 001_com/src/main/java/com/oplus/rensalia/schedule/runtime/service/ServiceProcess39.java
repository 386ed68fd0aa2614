package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess39 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess39";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 39.
        return 2039;
    }
}
