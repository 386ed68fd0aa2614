package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess165 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess165";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 165.
        return 2165;
    }
}
