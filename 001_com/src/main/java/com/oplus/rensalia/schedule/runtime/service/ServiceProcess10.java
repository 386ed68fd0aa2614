/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2010.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess10 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess10";
    }

    @Override
    public final int getServiceType() {
        return 2010;
    }
}
