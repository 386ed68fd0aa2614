/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2013.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess13 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess13";
    }

    @Override
    public final int getServiceType() {
        return 2013;
    }
}
