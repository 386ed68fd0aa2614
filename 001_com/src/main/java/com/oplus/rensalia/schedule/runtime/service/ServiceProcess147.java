/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2147.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess147 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess147";
    }

    @Override
    public final int getServiceType() {
        return 2147;
    }
}
