/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2103.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess103 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess103";
    }

    @Override
    public final int getServiceType() {
        return 2103;
    }
}
