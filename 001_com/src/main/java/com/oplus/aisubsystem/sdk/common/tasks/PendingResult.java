package com.oplus.aisubsystem.sdk.common.tasks;

/**
 * A listener registration of a task: given the task each time it settles, it decides whether its
 * listener is told.
 */
public interface PendingResult<TResult> {
    void onComplete(Task<TResult> task);
}
