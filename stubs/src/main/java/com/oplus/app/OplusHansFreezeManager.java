/*
 * Stand-in for the vendor system service com.oplus.app.OplusHansFreezeManager, which no registry
 * serves: Android freezes no app through it, so a keep-background-running request or release is
 * granted at once and reported as a success.
 */
package com.oplus.app;

import android.content.Context;

public class OplusHansFreezeManager {

    private static final OplusHansFreezeManager INSTANCE = new OplusHansFreezeManager();

    private OplusHansFreezeManager() {
    }

    public static OplusHansFreezeManager getInstance() {
        return INSTANCE;
    }

    public void keepBackgroundRunning(Context context, String reason, boolean keep,
            IOplusProtectConnection connection) {
        if (connection != null) {
            connection.onSuccess();
        }
    }
}
