package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess183 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess183";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 183.
        return 2183;
    }
}
