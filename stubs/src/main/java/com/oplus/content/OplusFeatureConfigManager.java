/*
 * Stand-in for the vendor system service com.oplus.content.OplusFeatureConfigManager, which no
 * registry serves: only the members the program calls. A feature counts as present when the
 * device's package manager declares it as a system feature.
 */
package com.oplus.content;

import android.app.Application;
import android.app.ActivityThread;

public final class OplusFeatureConfigManager {

    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    private OplusFeatureConfigManager() {
    }

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String feature) {
        Application application = ActivityThread.currentApplication();
        return application != null && application.getPackageManager().hasSystemFeature(feature);
    }
}
