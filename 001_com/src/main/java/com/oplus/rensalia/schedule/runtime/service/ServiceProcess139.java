/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2139.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess139 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess139";
    }

    @Override
    public final int getServiceType() {
        return 2139;
    }
}
