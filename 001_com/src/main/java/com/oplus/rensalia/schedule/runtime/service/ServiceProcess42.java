package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess42 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess42";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 42.
        return 2042;
    }
}
