/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2111.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess111 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess111";
    }

    @Override
    public final int getServiceType() {
        return 2111;
    }
}
