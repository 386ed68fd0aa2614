/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2144.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess144 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess144";
    }

    @Override
    public final int getServiceType() {
        return 2144;
    }
}
