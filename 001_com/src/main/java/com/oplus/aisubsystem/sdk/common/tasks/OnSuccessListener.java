package com.oplus.aisubsystem.sdk.common.tasks;

/**
 * Told the result of a task that succeeded with a non-null result.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
