package com.oplus.aisubsystem.sdk.common.tasks;

/**
 * Told that a task timed out.
 */
public interface OnTimeoutListener {
    void onTimeout();
}
