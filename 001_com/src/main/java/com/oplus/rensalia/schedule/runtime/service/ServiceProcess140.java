/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2140.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess140 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess140";
    }

    @Override
    public final int getServiceType() {
        return 2140;
    }
}
