package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess162 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess162";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 162.
        return 2162;
    }
}
