/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2118.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess118 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess118";
    }

    @Override
    public final int getServiceType() {
        return 2118;
    }
}
