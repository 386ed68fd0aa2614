package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess2 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess2";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 2.
        return 2002;
    }
}
