package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess9 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess9";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 9.
        return 2009;
    }
}
