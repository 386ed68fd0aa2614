/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2136.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess136 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess136";
    }

    @Override
    public final int getServiceType() {
        return 2136;
    }
}
