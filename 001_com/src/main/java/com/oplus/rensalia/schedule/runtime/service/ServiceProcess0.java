/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2000.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess0 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess0";
    }

    @Override
    public final int getServiceType() {
        return 2000;
    }
}
