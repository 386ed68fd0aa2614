package spring;

/**
 * Per-frame callback, looked up for each behavior in AnimationManager.updateListeners.
 */
public interface BehaviorListener {

    /**
     * Called on each animation frame after the behavior was applied to its target.
     *
     * @param behavior the updated behavior
     */
    void onBehaviorUpdate(final Behavior behavior);

}
