/*
 * Stand-in for the tracking SDK's entry com.oplus.nearx.track.TrackApi, which no registry serves:
 * its static set-up, which hands the application, the region, the process switches and the log hook
 * to the SDK's process-wide holder.
 */
package com.oplus.nearx.track;

import android.app.Application;

import com.oplus.nearx.track.internal.common.content.AppContextProvider;
import com.oplus.nearx.track.internal.utils.ILogHook;

public final class TrackApi {

    private TrackApi() {
    }

    public static void staticInit(Application application, StaticConfig config) {
        AppContextProvider.context = application;
        AppContextProvider.isDebug = config.debug;
        AppContextProvider.multiProcess = config.multiProcess;
        AppContextProvider.enableUploadProcess = config.enableUploadProcess;
    }

    public static final class StaticConfig {
        public final String region;
        public final boolean debug;
        public final boolean multiProcess;
        public final boolean enableUploadProcess;
        public final ILogHook logHook;

        public StaticConfig(Builder builder) {
            region = builder.region;
            debug = builder.debug;
            multiProcess = builder.multiProcess;
            enableUploadProcess = builder.enableUploadProcess;
            logHook = builder.logHook;
        }

        public static final class Builder {
            public final String region;
            public boolean debug;
            public boolean multiProcess;
            public boolean enableUploadProcess;
            public ILogHook logHook;

            public Builder(String region) {
                this.region = region;
            }
        }
    }
}
