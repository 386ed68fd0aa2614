/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2106.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess106 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess106";
    }

    @Override
    public final int getServiceType() {
        return 2106;
    }
}
