/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2014.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess14 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess14";
    }

    @Override
    public final int getServiceType() {
        return 2014;
    }
}
