/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2143.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess143 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess143";
    }

    @Override
    public final int getServiceType() {
        return 2143;
    }
}
