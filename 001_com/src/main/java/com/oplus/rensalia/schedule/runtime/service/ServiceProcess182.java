package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess182 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess182";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 182.
        return 2182;
    }
}
