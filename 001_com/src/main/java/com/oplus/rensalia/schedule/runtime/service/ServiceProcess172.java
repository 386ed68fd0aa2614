package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess172 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess172";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 172.
        return 2172;
    }
}
