/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2120.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess120 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess120";
    }

    @Override
    public final int getServiceType() {
        return 2120;
    }
}
