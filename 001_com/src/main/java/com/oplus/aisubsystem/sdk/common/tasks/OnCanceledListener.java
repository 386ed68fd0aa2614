package com.oplus.aisubsystem.sdk.common.tasks;

/**
 * Told that a task was canceled.
 */
public interface OnCanceledListener {
    void onCanceled();
}
