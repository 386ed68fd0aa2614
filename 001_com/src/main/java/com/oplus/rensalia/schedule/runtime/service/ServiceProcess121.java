/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2121.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess121 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess121";
    }

    @Override
    public final int getServiceType() {
        return 2121;
    }
}
