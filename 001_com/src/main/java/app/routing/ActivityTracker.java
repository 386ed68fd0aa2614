/*
 * Keeps a stack of weak references to activities in creation order. Once lifecycleCallbacks is
 * registered with an Application, creating an activity pushes an entry and destroying it removes
 * the newest entry for that same instance. Both callbacks lock the ActivityTracker instance, so
 * any code reading activities should hold that same lock. Weak references let a destroyed activity
 * be garbage-collected even if its entry lingers.
 */
package app.routing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Stack;

public final class ActivityTracker {

    /**
     * The top of the stack is the most recently created activity still tracked. Entries whose
     * referent was collected are not pruned here, so readers must check get() for null.
     */
    public final Stack<WeakReference<Activity>> activities = new Stack<>();
    public final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            ActivityTracker activityTracker = ActivityTracker.this;
            // This locks the outer tracker rather than the callbacks object, so pushes and
            // removals are serialized with any code that synchronizes on the tracker.
            synchronized (activityTracker) {
                if (activity != null) {
                    activityTracker.activities.push(new WeakReference<>(activity));
                }
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            ActivityTracker activityTracker = ActivityTracker.this;
            synchronized (activityTracker) {
                if (activity == null) {
                    return;
                }
                // Removes the most recent entry that refers to this same activity instance.
                for (int i = activityTracker.activities.size() - 1; i >= 0; i--) {
                    // Any exception while reading an entry is swallowed, and the scan moves on to
                    // the next lower index.
                    try {
                        WeakReference<Activity> weakReference = activityTracker.activities.get(i);
                        if (weakReference != null) {
                            Activity activity1 = weakReference.get();
                            // Matching is by instance, so with two live instances of one class only
                            // the destroyed one's entry is removed. Cleared references are skipped and
                            // stay in the stack.
                            if (activity1 != null && activity1 == activity) {
                                activityTracker.activities.remove(i);
                                return;
                            }
                        }
                    } catch (Exception unused) {
                    }
                }
            }
        }

        /**
         * The remaining lifecycle events leave the stack unchanged.
         */
        @Override
        public final void onActivityResumed(Activity activity) {
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
        }

        @Override
        public final void onActivityStopped(Activity activity) {
        }
    }
}
