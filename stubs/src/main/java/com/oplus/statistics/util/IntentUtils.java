/*
 * Stand-in for the statistics SDK's intent helper com.oplus.statistics.util.IntentUtils, which no
 * registry serves: only the member the program calls, d, the log message of an exception met while
 * reading an intent.
 */
package com.oplus.statistics.util;

public final class IntentUtils {

    private IntentUtils() {
    }

    public static Object d(Exception e) {
        return "intent error: " + e;
    }
}
