package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess191 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess191";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 191.
        return 2191;
    }
}
