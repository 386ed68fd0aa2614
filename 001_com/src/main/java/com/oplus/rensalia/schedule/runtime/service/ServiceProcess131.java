/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2131.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess131 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess131";
    }

    @Override
    public final int getServiceType() {
        return 2131;
    }
}
