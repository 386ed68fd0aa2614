/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2124.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess124 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess124";
    }

    @Override
    public final int getServiceType() {
        return 2124;
    }
}
