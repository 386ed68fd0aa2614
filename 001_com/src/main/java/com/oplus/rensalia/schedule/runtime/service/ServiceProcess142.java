/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2142.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess142 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess142";
    }

    @Override
    public final int getServiceType() {
        return 2142;
    }
}
