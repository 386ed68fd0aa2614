/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2119.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess119 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess119";
    }

    @Override
    public final int getServiceType() {
        return 2119;
    }
}
