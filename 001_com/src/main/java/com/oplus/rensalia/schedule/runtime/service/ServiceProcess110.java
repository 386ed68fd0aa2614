/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2110.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess110 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess110";
    }

    @Override
    public final int getServiceType() {
        return 2110;
    }
}
