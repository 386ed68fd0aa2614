package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess5 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess5";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 5.
        return 2005;
    }
}
