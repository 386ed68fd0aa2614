package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess68 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess68";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 68.
        return 2068;
    }
}
