package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess161 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess161";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 161.
        return 2161;
    }
}
