package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess66 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess66";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 66.
        return 2066;
    }
}
