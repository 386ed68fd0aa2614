/*
 * Attaches an exception processor stamped with this recorder's current timestamp. It then adds the
 * recorder to the shared RecorderRegistry, creating that singleton on first use.
 */
package app.track;

import com.heytap.nearx.track.IExceptionProcess;

import tracker.ExceptionProcessHolder;
import tracker.RecorderRegistry;

public final class EventRecorder {
    public ExceptionProcessHolder processor;
    public long timestamp;

    public final void attachProcessor(IExceptionProcess exceptionProcess) {
        long currentTimestamp = this.timestamp;
        ExceptionProcessHolder holder = new ExceptionProcessHolder();
        holder.timestamp = currentTimestamp;
        holder.exceptionProcess = exceptionProcess;
        this.processor = holder;
        if (RecorderRegistry.instance == null) {
            synchronized (RecorderRegistry.class) {
                // Checked again under the class lock so that two first calls cannot both create a
                // registry.
                if (RecorderRegistry.instance == null) {
                    RecorderRegistry.instance = new RecorderRegistry();
                }
            }
        }
        RecorderRegistry registry = RecorderRegistry.instance;
        // Additions are guarded by the registry's own lock, so concurrent recorders register one
        // at a time.
        synchronized (registry) {
            registry.recorders.add(this);
        }
    }
}
