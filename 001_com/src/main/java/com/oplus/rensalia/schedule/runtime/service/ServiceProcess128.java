/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2128.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess128 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess128";
    }

    @Override
    public final int getServiceType() {
        return 2128;
    }
}
