package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess91 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess91";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 91.
        return 2091;
    }
}
