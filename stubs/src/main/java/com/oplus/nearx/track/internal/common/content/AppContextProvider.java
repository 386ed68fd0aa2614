/* Stand-in for the tracking SDK's process-wide holder com.oplus.nearx.track.internal.common.content.AppContextProvider, which no registry serves: it keeps the application context, the environment and the process switches the SDK reads, and runs SDK background work on one thread. */
package com.oplus.nearx.track.internal.common.content;

import android.content.Context;

import com.oplus.nearx.track.internal.common.TrackEnv;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppContextProvider {

    /** Application context; set once by the storage provider or the host app. */
    public static volatile Context context;

    public static volatile TrackEnv trackEnv = TrackEnv.RELEASE;

    /** Debug switch of the SDK; set by the host app, off by default. */
    public static volatile boolean isDebug = false;

    /** Prefix put before the SDK database names. */
    public static volatile String dbPrefix = "";

    /** Whether SDK databases are kept per process. */
    public static volatile boolean multiProcess = false;

    /** Whether uploads run in a dedicated upload process. */
    public static volatile boolean enableUploadProcess = false;

    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "track_app_context_executor");
        t.setDaemon(true);
        return t;
    });

    private AppContextProvider() {
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static Context getContext() {
        Context c = context;
        if (c == null) {
            throw new IllegalStateException("AppContextProvider: context is not set");
        }
        return c;
    }
}
