package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess35 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess35";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 35.
        return 2035;
    }
}
