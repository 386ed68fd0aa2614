package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess51 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess51";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 51.
        return 2051;
    }
}
