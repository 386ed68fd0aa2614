/*
 * Service process variant that supplies service type 2099 and its own log tag to
 * BaseServiceProcess.
 */
package com.oplus.rensalia.schedule.runtime.service;

public class ServiceProcess99 extends BaseServiceProcess {

    @Override
    public final int getServiceType() {
        return 2099;
    }

    @Override
    public final String getLogTag() {
        return "ServiceProcess99";
    }
}
