/*
 * Global-layout listener for an app bar above a list. Once the app bar is attached, it posts a
 * type 0 ListLayoutTask to the app bar's message queue. That task pads the list's top by the bar's
 * measured height and then removes this listener.
 */
package com.oplus.rensalia.settings;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class LayoutWaitListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;
    public final RecyclerView recyclerView;

    public LayoutWaitListener(AppBarLayout appBarLayout, RecyclerView recyclerView) {
        this.view = appBarLayout;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
        View target = this.view;
        // When the bar is not attached, nothing is posted and the listener stays registered, so
        // the next layout pass checks again.
        if (target.isAttachedToWindow()) {
            target.post(new ListLayoutTask(this, 0, target, recyclerView));
        }
    }
}
