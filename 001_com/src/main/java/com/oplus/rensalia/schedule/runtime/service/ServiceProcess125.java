/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2125.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess125 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess125";
    }

    @Override
    public final int getServiceType() {
        return 2125;
    }
}
