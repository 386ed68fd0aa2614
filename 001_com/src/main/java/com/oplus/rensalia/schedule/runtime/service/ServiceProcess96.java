package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess96 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess96";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 96.
        return 2096;
    }
}
