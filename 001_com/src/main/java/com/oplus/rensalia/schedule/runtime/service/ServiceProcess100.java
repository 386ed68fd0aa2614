/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2100.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess100 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess100";
    }

    @Override
    public final int getServiceType() {
        return 2100;
    }
}
