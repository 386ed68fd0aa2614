package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess190 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess190";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 190.
        return 2190;
    }
}
