/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2001.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess1 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess1";
    }

    @Override
    public final int getServiceType() {
        return 2001;
    }
}
