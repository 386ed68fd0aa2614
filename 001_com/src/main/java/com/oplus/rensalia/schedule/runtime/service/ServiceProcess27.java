package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess27 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess27";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 27.
        return 2027;
    }
}
