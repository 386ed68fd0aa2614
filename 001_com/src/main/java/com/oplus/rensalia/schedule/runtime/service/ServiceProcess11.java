/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2011.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess11 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess11";
    }

    @Override
    public final int getServiceType() {
        return 2011;
    }
}
