/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2115.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess115 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess115";
    }

    @Override
    public final int getServiceType() {
        return 2115;
    }
}
