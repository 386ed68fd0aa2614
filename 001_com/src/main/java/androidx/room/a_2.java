/*
 * Runs one of several deferred actions picked by the kind value given at construction, casting the
 * single stored target to the type that kind expects. Kinds 0 to 2 hand the target to a static
 * helper on another class. Any other kind treats the target as an EffectiveAnimationTask and
 * delivers its stored result to listeners. Callers must pair kind and target correctly, because a
 * mismatch fails with a ClassCastException only when run is called.
 */
package androidx.room;

import com.oplus.aiunit.core.base.FrameDetector;
import com.oplus.rensalia.core.callback.ConnectionCallback;
import com.oplus.aiunit.core.service.ServiceManager;
import com.oplus.anim.EffectiveAnimationListener;
import com.oplus.anim.EffectiveAnimationResult;
import com.oplus.anim.EffectiveAnimationTask;

import common.InstalledPredicate;

import java.util.ArrayList;
import java.util.Iterator;

public final class a_2 implements Runnable {
    /**
     * Selects the switch branch; values above 2 all fall to the animation-result branch.
     */
    public final int a;
    /**
     * Held as Object and cast per kind inside run.
     */
    public final Object b;

    public a_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.a;
        Object target = this.b;
        switch (kind) {
            case 0:
                MultiInstanceInvalidationClient.a((MultiInstanceInvalidationClient) target);
                return;
            case 1:
                FrameDetector.runScheduled((FrameDetector) target);
                return;
            case 2:
                ServiceManager.notifyCallback((ConnectionCallback) target);
                return;
            default:
                final EffectiveAnimationTask task = (EffectiveAnimationTask) target;
                EffectiveAnimationResult result = task.result;
                // With no result yet, run returns without notifying anyone.
                if (result != null) {
                    Object value = result.value;
                    if (value != null) {
                        synchronized (task) {
                            // Listeners are copied under the task's lock, so a listener that adds
                            // or removes listeners during onResult does not disturb this loop.
                            Iterator it = new ArrayList(task.successListeners).iterator();
                            while (it.hasNext()) {
                                ((EffectiveAnimationListener) it.next()).onResult(value);
                            }
                        }
                        return;
                    }
                    // Reached only when the result has no value, so the stored exception is
                    // treated as the outcome.
                    final Throwable exception = result.exception;
                    synchronized (task) {
                        ArrayList listeners = new ArrayList(task.failureListeners);
                        // With no failure listeners, the error is written to the warning log
                        // instead of being dropped silently.
                        if (listeners.isEmpty()) {
                            InstalledPredicate.warning("EffectiveAnimation encountered an error but no failure listener was added:", exception);
                        } else {
                            Iterator it2 = listeners.iterator();
                            while (it2.hasNext()) {
                                ((EffectiveAnimationListener) it2.next()).onResult(exception);
                            }
                        }
                    }
                    return;
                }
                return;
        }
    }
}
