/*
 * Stand-in for the vendor service SDK's helper com.heytap.mspsdk.util.SdkUtils, which no registry
 * serves: only the member the program calls. A click within 500 ms of the previous one counts as a
 * duplicate.
 */
package com.heytap.mspsdk.util;

import android.os.SystemClock;

public final class SdkUtils {

    private static final long DUPLICATE_CLICK_INTERVAL_MS = 500L;
    private static long lastClickTime;

    private SdkUtils() {
    }

    public static synchronized boolean isDuplicateClick() {
        long now = SystemClock.elapsedRealtime();
        boolean duplicate = now - lastClickTime < DUPLICATE_CLICK_INTERVAL_MS;
        lastClickTime = now;
        return duplicate;
    }
}
