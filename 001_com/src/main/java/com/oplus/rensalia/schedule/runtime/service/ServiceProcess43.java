package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess43 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess43";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 43.
        return 2043;
    }
}
