package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess167 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess167";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 167.
        return 2167;
    }
}
