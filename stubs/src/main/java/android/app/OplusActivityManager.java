/*
 * Stand-in for the vendor system service android.app.OplusActivityManager, which no registry
 * serves: the top activity is what Android's ActivityManager reports as the top of the first
 * running task it lets this app see.
 */
package android.app;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class OplusActivityManager {

    public OplusActivityManager() {
    }

    @SuppressWarnings("deprecation")
    public ComponentName getTopActivityComponentName() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        return tasks.get(0).topActivity;
    }
}
