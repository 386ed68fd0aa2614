package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess77 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess77";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 77.
        return 2077;
    }
}
