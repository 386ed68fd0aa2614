package com.oplus.ai.ui.base.util;

import com.google.android.material.appbar.AppBarLayout;
import com.oplus.aisubsystem.sdk.common.tasks.Task;
import com.oplus.aisubsystem.sdk.common.tasks.impl.OnSuccessPendingResult;

import layout.ContentLayoutHolder;

/**
 * Runs one of two deferred actions, selected by {@code mode}: 0 pads a frame below an app bar,
 * any other value delivers a task's success to its pending result.
 */
public final class DeferredActionRunnable implements Runnable {
    /**
     * Selects the branch in run. The types of first and second must match it, or run throws
     * ClassCastException.
     */
    public final int mode;
    public final Object first;
    public final Object second;

    public DeferredActionRunnable(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The height is read when run executes, so the app bar must be measured by then. A
                // null first throws here, before the holder check.
                int measuredHeight = ((AppBarLayout) this.first).getMeasuredHeight();
                ContentLayoutHolder holder = (ContentLayoutHolder) this.second;
                // A null holder only skips the padding. The frame's top padding becomes the bar
                // height, keeping its content below the bar.
                if (holder != null) {
                    holder.frame.setPadding(0, measuredHeight, 0, 0);
                }
                break;
            default:
                Task task = (Task) this.first;
                OnSuccessPendingResult onSuccessPendingResult = (OnSuccessPendingResult) this.second;
                OnSuccessPendingResult.notifySuccess(task, onSuccessPendingResult);
                break;
        }
    }
}
