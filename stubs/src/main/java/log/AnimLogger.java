/*
 * Stand-in for the vendor animation library's logger log.AnimLogger, which no registry serves: it
 * writes through android.util.Log.
 */
package log;

import android.util.Log;

public final class AnimLogger {

    private AnimLogger() {
    }

    public static void warning(String msg, Throwable throwable) {
        Log.w("AnimLogger", msg, throwable);
    }
}
