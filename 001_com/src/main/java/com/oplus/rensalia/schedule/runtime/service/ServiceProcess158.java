package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess158 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess158";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 158.
        return 2158;
    }
}
