/*
 * Runnable that makes the SDK logger re-read its logging switch every time it runs.
 */
package com.oplus.rensalia.core.utils;

import com.oplus.aisubsystem.sdk.common.utils.SDKLog;

public final class LogSwitchRunnable implements Runnable {

    @Override // java.lang.Runnable
    public final void run() {
        SDKLog.refreshLogSwitch();
    }
}
