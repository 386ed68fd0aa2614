package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess194 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess194";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 194.
        return 2194;
    }
}
