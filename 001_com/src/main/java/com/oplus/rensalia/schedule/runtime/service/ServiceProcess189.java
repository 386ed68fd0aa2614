package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess189 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess189";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 189.
        return 2189;
    }
}
