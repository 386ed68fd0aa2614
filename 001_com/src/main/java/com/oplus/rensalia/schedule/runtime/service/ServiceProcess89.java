package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess89 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess89";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 89.
        return 2089;
    }
}
