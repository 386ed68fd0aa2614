package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess157 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess157";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 157.
        return 2157;
    }
}
