/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2101.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess101 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess101";
    }

    @Override
    public final int getServiceType() {
        return 2101;
    }
}
