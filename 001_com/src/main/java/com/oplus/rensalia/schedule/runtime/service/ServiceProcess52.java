package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess52 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess52";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 52.
        return 2052;
    }
}
