/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2141.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess141 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess141";
    }

    @Override
    public final int getServiceType() {
        return 2141;
    }
}
