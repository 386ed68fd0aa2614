/* Stand-in for the vendor system wrapper com.oplus.wrapper.util.StatsLog, which no registry serves: writes a built atom record through android.util.StatsLog. */
package com.oplus.wrapper.util;

public final class StatsLog {

    private StatsLog() {
    }

    public static void write(StatsEvent event) {
        android.util.StatsLog.write(event.getStatsEvent());
    }
}
