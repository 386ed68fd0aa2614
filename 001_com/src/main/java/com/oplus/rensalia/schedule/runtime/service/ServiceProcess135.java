/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2135.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess135 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess135";
    }

    @Override
    public final int getServiceType() {
        return 2135;
    }
}
