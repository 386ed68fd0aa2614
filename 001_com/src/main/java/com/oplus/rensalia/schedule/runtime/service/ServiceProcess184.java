package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess184 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess184";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 184.
        return 2184;
    }
}
