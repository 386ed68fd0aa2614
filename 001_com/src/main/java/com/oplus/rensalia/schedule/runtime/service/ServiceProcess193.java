package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess193 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess193";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 193.
        return 2193;
    }
}
