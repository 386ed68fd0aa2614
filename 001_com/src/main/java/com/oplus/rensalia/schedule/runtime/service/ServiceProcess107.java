/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2107.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess107 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess107";
    }

    @Override
    public final int getServiceType() {
        return 2107;
    }
}
