/*
 * Process-wide singleton that keeps a suspended flag per unit id in a concurrent map. updateStatus
 * overwrites the flag for an id, and getStatus reads it, treating an id that was never set as not
 * suspended. Both calls log the id and the value.
 */
package com.oplus.aisubsystem.runtime.framework.jni;

import com.oplus.rensalia.base.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JNISuspendStatusManager {
    private static final String TAG = "JNISuspendStatusManager";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile JNISuspendStatusManager sInstance = null;
    private Map<String, Boolean> mSuspendStatusMap = new ConcurrentHashMap<>();

    private JNISuspendStatusManager() {

    }

    public static JNISuspendStatusManager getInstance() {
        if (sInstance == null) {
            synchronized (JNISuspendStatusManager.class) {
                if (sInstance == null) {
                    sInstance = new JNISuspendStatusManager();
                }
            }
        }
        return sInstance;
    }

    public boolean getStatus(String oapId) {
        // Ids that were never updated default to false; a null oapId makes ConcurrentHashMap throw
        // NullPointerException.
        Boolean result = mSuspendStatusMap.getOrDefault(oapId, false);
        if (result == null) {
            LogUtil.error(TAG, "getStatus, oapId: " + oapId + ", status == null, return false");
            return false;
        }

        boolean suspend = result.booleanValue();
        LogUtil.info(TAG, "getStatus, oapId: " + oapId + ", suspend: " + suspend);
        return suspend;
    }

    public void updateStatus(String oapId, boolean isSuspend) {
        // The last call for an id wins, and a null oapId throws here as well.
        mSuspendStatusMap.put(oapId, isSuspend);
        LogUtil.info(TAG, "updateStatus, oapId: " + oapId + ", suspend: " + isSuspend);
    }
}
