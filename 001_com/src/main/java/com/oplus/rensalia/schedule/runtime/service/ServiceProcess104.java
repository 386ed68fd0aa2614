/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2104.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess104 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess104";
    }

    @Override
    public final int getServiceType() {
        return 2104;
    }
}
