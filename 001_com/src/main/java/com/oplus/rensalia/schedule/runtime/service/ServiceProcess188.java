package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess188 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess188";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 188.
        return 2188;
    }
}
