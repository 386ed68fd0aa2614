package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess36 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess36";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 36.
        return 2036;
    }
}
