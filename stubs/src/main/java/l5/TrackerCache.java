/*
 * Stand-in for the statistics SDK's tracker registry l5.TrackerCache, which no registry serves: one
 * tracker per app code, created when the app's tracking is initialized (with the app's context); a
 * record is kept only for an app code that has one.
 */
package l5;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class TrackerCache {

    /** Guarded by TrackerCache.class. */
    public static final Map<String, TrackerCache> trackers = new HashMap<>();

    public TrackerCache(Context context) {
    }
}
