package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess159 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess159";
    }

    @Override
    public final int getServiceType() {
        // Type is 2000 plus the class suffix, here 2000 + 159.
        return 2159;
    }
}
