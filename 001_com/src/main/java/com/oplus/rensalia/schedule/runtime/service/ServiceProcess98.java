package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess98 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess98";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 98.
        return 2098;
    }
}
