package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess3 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess3";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 3.
        return 2003;
    }
}
