/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2012.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess12 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess12";
    }

    @Override
    public final int getServiceType() {
        return 2012;
    }
}
