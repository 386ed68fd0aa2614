/*
 * Subclass of BaseServiceProcess with its class name as log tag and service type 2105.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess105 extends BaseServiceProcess {
    @Override
    public final String getLogTag() {
        return "ServiceProcess105";
    }

    @Override
    public final int getServiceType() {
        return 2105;
    }
}
