package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess150 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess150";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 150.
        return 2150;
    }
}
