package spring;

import android.view.Choreographer;

/**
 * Per-manager frame state; posted keeps at most one frame callback queued.
 */
public final class FrameScheduler {

    public interface FrameHost {

    }

    /**
     * A null host makes doFrame skip all work and stop posting.
     */
    public FrameHost host;
    public ChoreographerFrameCallback frameCallback;
    public Choreographer choreographer;
    // whether a frame callback is currently posted
    public boolean posted;
}
