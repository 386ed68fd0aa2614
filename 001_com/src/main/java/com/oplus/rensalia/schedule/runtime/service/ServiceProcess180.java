package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess180 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess180";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 180.
        return 2180;
    }
}
