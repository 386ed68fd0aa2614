/*
 * Runnable whose run only refreshes the SDK log switch through SDKLog.
 */
package com.oplus.aisubsystem.sdk.common.utils;

public final class LogSwitchObserverRunnable implements Runnable {
    @Override
    public final void run() {
        SDKLog.refreshLogSwitch();
    }

}
