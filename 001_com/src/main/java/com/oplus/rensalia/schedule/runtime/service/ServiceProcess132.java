/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2132.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess132 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess132";
    }

    @Override
    public final int getServiceType() {
        return 2132;
    }
}
