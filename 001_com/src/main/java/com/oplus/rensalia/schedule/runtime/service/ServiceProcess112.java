/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2112.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess112 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess112";
    }

    @Override
    public final int getServiceType() {
        return 2112;
    }
}
