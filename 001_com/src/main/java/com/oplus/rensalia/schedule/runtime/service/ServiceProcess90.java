package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess90 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess90";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 90.
        return 2090;
    }
}
