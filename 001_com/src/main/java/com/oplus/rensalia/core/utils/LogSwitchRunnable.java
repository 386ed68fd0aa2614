package com.oplus.rensalia.core.utils;

/**
 * Holds no state; each run only triggers the log switch refresh.
 */
public final class LogSwitchRunnable implements Runnable {

    @Override // java.lang.Runnable
    public final void run() {
        AILog$logSwitchObserver$2$1.refreshLogSwitch();
    }
}
