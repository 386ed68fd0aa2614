package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess175 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess175";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 175.
        return 2175;
    }
}
