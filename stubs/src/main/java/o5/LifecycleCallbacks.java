/*
 * Stand-in for the statistics SDK's activity lifecycle hook o5.LifecycleCallbacks, which no
 * registry serves: the one instance the host registers with its Application, once. The SDK's own
 * per-activity records are not part of this stand-in: nothing the program reads depends on them.
 */
package o5;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final class Holder {
        public static final LifecycleCallbacks instance = new LifecycleCallbacks();
    }

    /** Set by the host once it has registered the instance; guarded by the instance. */
    public boolean registered;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
