/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2102.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess102 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess102";
    }

    @Override
    public final int getServiceType() {
        return 2102;
    }
}
