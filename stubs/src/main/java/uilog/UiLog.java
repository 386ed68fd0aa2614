/*
 * Stand-in for the vendor widget library's log helper uilog.UiLog, which no registry serves: it
 * writes through android.util.Log.
 */
package uilog;

import android.util.Log;

public final class UiLog {

    private UiLog() {
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
