/*
 * Keeps a stack of weak references to activities, newest on top, driven by lifecycle callbacks:
 * creation pushes an entry and destruction removes the matching one. Both callbacks lock the outer
 * tracker, so code that reads activityStack can hold the same lock to see a consistent stack.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Stack;

public final class ActivityTracker {

    /**
     * Entries hold activities weakly, so an entry's get() can return null once its activity has
     * been collected, and readers must allow for that.
     */
    public final Stack<WeakReference<Activity>> activityStack = new Stack<>();
    public final ActivityLifecycleListener lifecycleCallbacks = new ActivityLifecycleListener();

    public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (ActivityTracker.this) {
                if (activity != null) {
                    // A null activity is skipped, so no entry is ever created without a referent.
                    activityStack.push(new WeakReference<>(activity));
                }
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {

            synchronized (ActivityTracker.this) {
                if (activity == null) {
                    return;
                }

                // Removes the most recent entry that refers to this same activity instance.
                for (int i = activityStack.size() - 1; i >= 0; i--) {
                    try {
                        WeakReference<Activity> item = activityStack.get(i);
                        if (item != null) {
                            Activity ref = item.get();
                            if (ref != null && ref == activity) {
                                activityStack.remove(i);
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {}

        @Override
        public final void onActivityResumed(Activity activity) {}

        @Override
        public final void onActivityPaused(Activity activity) {}

        @Override
        public final void onActivityStopped(Activity activity) {}

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
