package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess97 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess97";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 97.
        return 2097;
    }
}
