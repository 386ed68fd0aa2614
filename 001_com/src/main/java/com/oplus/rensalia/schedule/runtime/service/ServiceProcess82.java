package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess82 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess82";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 82.
        return 2082;
    }
}
