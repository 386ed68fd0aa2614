package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess195 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess195";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 195.
        return 2195;
    }
}
