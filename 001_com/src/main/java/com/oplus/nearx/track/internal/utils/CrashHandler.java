/*
 * Uncaught-exception handler that first runs every registered callback. It then passes the crash
 * on to the handler in defaultHandler, or kills the process with exit status 10 when that field is
 * null.
 */
package com.oplus.nearx.track.internal.utils;

import android.os.Process;

import java.util.HashSet;
import java.util.Iterator;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final HashSet<Callback> callbacks = new HashSet<>();
    public static CrashHandler instance;
    public Thread.UncaughtExceptionHandler defaultHandler;

    public interface Callback {
        void run();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        int i = 10;
        try {
            Iterator<Callback> it = callbacks.iterator();
            while (it.hasNext()) {
                Callback next = it.next();
                // Each callback is guarded separately, so one that throws doesn't stop the rest
                // from running.
                try {
                    next.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Thread.UncaughtExceptionHandler handler = this.defaultHandler;
            if (handler != null) {
                handler.uncaughtException(thread, th);
            } else {
                Process.killProcess(Process.myPid());
                System.exit(i);
            }
        } catch (Exception e2) {
            // If iterating or delegating throws, the process is still killed instead of being left
            // running after the crash.
            e2.printStackTrace();
            Process.killProcess(Process.myPid());
            System.exit(i);
        }
    }
}
