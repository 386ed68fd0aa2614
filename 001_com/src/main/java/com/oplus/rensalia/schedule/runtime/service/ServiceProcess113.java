/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2113.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess113 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess113";
    }

    @Override
    public final int getServiceType() {
        return 2113;
    }
}
