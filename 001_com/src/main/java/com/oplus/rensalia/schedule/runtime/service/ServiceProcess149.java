package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess149 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess149";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 149.
        return 2149;
    }
}
