/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2148.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess148 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess148";
    }

    @Override
    public final int getServiceType() {
        return 2148;
    }
}
