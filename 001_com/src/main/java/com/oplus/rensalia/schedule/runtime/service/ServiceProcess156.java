package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess156 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess156";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 156.
        return 2156;
    }
}
