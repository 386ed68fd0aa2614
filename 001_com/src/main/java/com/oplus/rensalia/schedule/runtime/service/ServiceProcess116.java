/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2116.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess116 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess116";
    }

    @Override
    public final int getServiceType() {
        return 2116;
    }
}
