package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess6 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess6";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 6.
        return 2006;
    }
}
