/*
 * Activity that passes its launching intent, and any later intent delivered to the running
 * instance, to IntentRouter. When pendingRefresh is set, each resume runs RefreshHelper.refresh
 * once.
 */
package com.oplus.nearx.track.internal.scan;

import scheme.RefreshHelper;
import scheme.IntentRouter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SchemeActivity extends Activity {
    private static final String TAG = "SchemeActivity";
    public boolean pendingRefresh = false;

    @Override
    public final void finish() {
        super.finish();
        // Passing 0 for both animations makes the activity close with no transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG, "onCreate");
        try {
            // Window and theme setup failures are only logged, so routing below still runs.
            requestWindowFeature(1);
            setTheme(android.R.style.Theme_DeviceDefault_Light);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        IntentRouter.route(this, getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IntentRouter.route(this, intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if (this.pendingRefresh) {
            // The flag is cleared before refreshing, so a single request triggers one refresh
            // rather than one per resume.
            this.pendingRefresh = false;
            RefreshHelper.refresh(this);
        }
    }
}
