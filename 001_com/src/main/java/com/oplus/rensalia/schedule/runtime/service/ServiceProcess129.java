/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2129.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess129 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess129";
    }

    @Override
    public final int getServiceType() {
        return 2129;
    }
}
