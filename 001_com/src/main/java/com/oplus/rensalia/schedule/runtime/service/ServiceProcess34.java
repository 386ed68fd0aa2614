package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess34 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess34";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 34.
        return 2034;
    }
}
