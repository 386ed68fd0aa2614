/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2133.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess133 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess133";
    }

    @Override
    public final int getServiceType() {
        return 2133;
    }
}
