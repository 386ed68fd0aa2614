/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2109.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess109 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess109";
    }

    @Override
    public final int getServiceType() {
        return 2109;
    }
}
