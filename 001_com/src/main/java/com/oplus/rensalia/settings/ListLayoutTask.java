/*
 * Runnable that carries three untyped values and a type code that chooses what run does with them.
 * Type 0 finishes a LayoutWaitListener pass by padding the list below the app bar. Any other type
 * reports a failure to a Retrofit Callback.
 */
package com.oplus.rensalia.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oplus.ai.ui.base.util.AppLogger;

import retrofit2.Call;
import retrofit2.Callback;

public final class ListLayoutTask implements Runnable {

    /**
     * Selects the branch in run; the casts of the other three fields depend on it.
     */
    public final int type;

    public final Object target;

    public final Object view;

    public final Object data;

    public ListLayoutTask(Object inObject, int inType, Object inView, Object inData) {
        this.type = inType;
        this.target = inObject;
        this.view = inView;
        this.data = inData;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                LayoutWaitListener listener = (LayoutWaitListener) this.target;
                listener.getClass();
                // The app bar's measured height becomes the list's top padding; for example, a
                // 168px bar gives 168px of top padding. Start, end and bottom padding are kept.
                int height = ((View) this.view).getMeasuredHeight();
                RecyclerView recyclerView = (RecyclerView) this.data;
                if (recyclerView != null && recyclerView.isAttachedToWindow()) {
                    recyclerView.setPadding(recyclerView.getPaddingStart(), height, recyclerView.getPaddingEnd(), recyclerView.getPaddingBottom());
                    recyclerView.scrollToPosition(0);
                    // The listener is removed only after a successful update, so it keeps firing
                    // while the list is null or detached.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                    AppLogger.log("BasePreferenceFragment", "setListViewParam end");
                }
                break;
            default:
                ((Callback) this.view).onFailure((Call) this.target, (Throwable) this.data);
                break;
        }
    }
}
