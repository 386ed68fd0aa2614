/*
 * Stand-in for the statistics SDK's service recorder com.oplus.statistics.record.ServiceRecorder,
 * which no registry serves: only the member the program calls, b, the log message naming the
 * package of the context whose service is recorded.
 */
package com.oplus.statistics.record;

import android.content.Context;

public final class ServiceRecorder {

    private ServiceRecorder() {
    }

    public static Object b(Context context) {
        return "record service of " + context.getPackageName();
    }
}
