/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2137.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess137 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess137";
    }

    @Override
    public final int getServiceType() {
        return 2137;
    }
}
