package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess177 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess177";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 177.
        return 2177;
    }
}
