package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess166 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess166";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 166.
        return 2166;
    }
}
