package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess17 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess17";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 17.
        return 2017;
    }
}
