package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess21 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess21";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 21.
        return 2021;
    }
}
