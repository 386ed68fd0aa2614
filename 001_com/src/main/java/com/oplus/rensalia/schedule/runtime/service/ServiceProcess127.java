/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2127.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess127 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess127";
    }

    @Override
    public final int getServiceType() {
        return 2127;
    }
}
