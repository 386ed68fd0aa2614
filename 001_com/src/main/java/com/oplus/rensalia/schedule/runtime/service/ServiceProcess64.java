package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess64 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess64";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 64.
        return 2064;
    }
}
