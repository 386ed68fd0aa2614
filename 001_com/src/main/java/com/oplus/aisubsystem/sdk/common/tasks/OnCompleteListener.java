package com.oplus.aisubsystem.sdk.common.tasks;

/**
 * Told the task once it is complete, however it ended.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
