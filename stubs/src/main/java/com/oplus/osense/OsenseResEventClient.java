/*
 * Stand-in for the vendor system service client com.oplus.osense.OsenseResEventClient, which no
 * registry serves: it holds event callbacks and background-running requests. Android reports no
 * system scene or CPU-load events to an app, so it never fires events on its own. An app holds one
 * background-running request: a new one takes the place of the earlier and is answered with its
 * own id, and a stop with the id of the one held cancels it.
 */
package com.oplus.osense;

import android.content.Context;

import com.oplus.osense.eventinfo.EventConfig;
import com.oplus.osense.eventinfo.OsenseEventCallback;
import com.oplus.osense.task.BgRunningCallback;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OsenseResEventClient {

    private static final OsenseResEventClient INSTANCE = new OsenseResEventClient();

    private final Map<OsenseEventCallback, EventConfig> callbacks = new ConcurrentHashMap<>();
    private final Map<String, Map.Entry<Integer, BgRunningCallback>> runningTasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(0);

    private OsenseResEventClient() {
    }

    public static OsenseResEventClient getInstance() {
        return INSTANCE;
    }

    public int registerEventCallback(OsenseEventCallback callback, EventConfig config) {
        if (callback == null || config == null) {
            return -1;
        }
        callbacks.put(callback, config);
        return 0;
    }

    public int startBackgroundRunning(Context context, int mode, BgRunningCallback callback) {
        int id = nextId.getAndIncrement();
        runningTasks.put(context.getPackageName(), new AbstractMap.SimpleImmutableEntry<>(id, callback));
        if (callback != null) {
            callback.requestRunningTaskInfo(id, 0);
        }
        return id;
    }

    public void stopBackgroundRunning(Context context, int id) {
        Map.Entry<Integer, BgRunningCallback> task = runningTasks.get(context.getPackageName());
        if (task != null && task.getKey() == id && runningTasks.remove(context.getPackageName(), task)
                && task.getValue() != null) {
            task.getValue().cancelRunningTaskInfo(id, 0);
        }
    }
}
