package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess73 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess73";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 73.
        return 2073;
    }
}
