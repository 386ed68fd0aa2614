/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2126.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess126 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess126";
    }

    @Override
    public final int getServiceType() {
        return 2126;
    }
}
