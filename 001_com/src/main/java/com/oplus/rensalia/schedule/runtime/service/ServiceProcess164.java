package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess164 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess164";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 164.
        return 2164;
    }
}
