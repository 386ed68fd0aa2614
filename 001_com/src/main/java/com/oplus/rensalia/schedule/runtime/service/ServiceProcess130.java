/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2130.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess130 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess130";
    }

    @Override
    public final int getServiceType() {
        return 2130;
    }
}
