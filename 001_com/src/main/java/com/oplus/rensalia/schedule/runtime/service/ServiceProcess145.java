/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2145.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess145 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess145";
    }

    @Override
    public final int getServiceType() {
        return 2145;
    }
}
