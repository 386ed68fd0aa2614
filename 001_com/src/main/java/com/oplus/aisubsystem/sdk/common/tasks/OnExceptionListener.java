package com.oplus.aisubsystem.sdk.common.tasks;

/**
 * Told the exception a task ended with.
 */
public interface OnExceptionListener {
    void onException(Exception exception);
}
