package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess171 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess171";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 171.
        return 2171;
    }
}
