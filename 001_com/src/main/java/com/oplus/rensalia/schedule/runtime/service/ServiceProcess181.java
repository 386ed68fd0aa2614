package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess181 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess181";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 181.
        return 2181;
    }
}
