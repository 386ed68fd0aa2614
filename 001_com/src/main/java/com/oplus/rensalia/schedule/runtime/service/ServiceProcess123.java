/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2123.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess123 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess123";
    }

    @Override
    public final int getServiceType() {
        return 2123;
    }
}
