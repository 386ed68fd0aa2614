package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess62 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess62";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 62.
        return 2062;
    }
}
