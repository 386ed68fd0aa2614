package com.oplus.aisubsystem.sdk.common.tasks;

/**
 * Told the error code and message of a task that failed.
 */
public interface OnFailureListener {
    void onFailure(int errorCode, String errorMessage);
}
