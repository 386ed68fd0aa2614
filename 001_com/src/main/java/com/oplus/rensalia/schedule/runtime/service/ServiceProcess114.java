/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2114.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess114 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess114";
    }

    @Override
    public final int getServiceType() {
        return 2114;
    }
}
