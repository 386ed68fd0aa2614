/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2117.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess117 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess117";
    }

    @Override
    public final int getServiceType() {
        return 2117;
    }
}
