/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2138.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess138 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess138";
    }

    @Override
    public final int getServiceType() {
        return 2138;
    }
}
