/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2122.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess122 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess122";
    }

    @Override
    public final int getServiceType() {
        return 2122;
    }
}
