package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess169 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess169";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 169.
        return 2169;
    }
}
