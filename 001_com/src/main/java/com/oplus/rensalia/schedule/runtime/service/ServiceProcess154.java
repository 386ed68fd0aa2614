package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess154 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess154";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 154.
        return 2154;
    }
}
