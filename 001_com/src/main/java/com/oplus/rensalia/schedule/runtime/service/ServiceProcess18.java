package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess18 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess18";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 18.
        return 2018;
    }
}
