/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2134.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess134 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess134";
    }

    @Override
    public final int getServiceType() {
        return 2134;
    }
}
