package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess53 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess53";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 53.
        return 2053;
    }
}
