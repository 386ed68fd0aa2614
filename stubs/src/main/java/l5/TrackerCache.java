/*
 * Stand-in for the statistics SDK's tracker registry l5.TrackerCache, which no registry serves: one
 * tracker per app code, created when the app's tracking is initialized; it holds the application
 * context that TrackSdk stores the app's records with.
 */
package l5;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class TrackerCache {

    /** Guarded by TrackerCache.class. */
    public static final Map<String, TrackerCache> trackers = new HashMap<>();

    final Context context;

    public TrackerCache(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
