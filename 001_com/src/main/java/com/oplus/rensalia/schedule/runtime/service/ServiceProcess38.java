package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess38 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess38";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 38.
        return 2038;
    }
}
