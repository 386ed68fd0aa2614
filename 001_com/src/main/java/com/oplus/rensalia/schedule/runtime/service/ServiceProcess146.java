/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2146.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess146 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess146";
    }

    @Override
    public final int getServiceType() {
        return 2146;
    }
}
