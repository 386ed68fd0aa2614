/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2108.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess108 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess108";
    }

    @Override
    public final int getServiceType() {
        return 2108;
    }
}
