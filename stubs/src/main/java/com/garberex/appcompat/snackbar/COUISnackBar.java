/*
 * Stand-in for the vendor widget library's snack bar com.garberex.appcompat.snackbar.COUISnackBar,
 * which no registry serves: a LinearLayout with a text and one action, shown at the bottom of the
 * window's content view for the given time.
 */
package com.garberex.appcompat.snackbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class COUISnackBar extends LinearLayout {
    private final TextView contentView;
    private final Button actionView;
    private final Runnable dismissRunnable = this::dismiss;
    private ViewGroup parentView;
    private int duration;

    public COUISnackBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        contentView = new TextView(context);
        addView(contentView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        actionView = new Button(context);
        actionView.setVisibility(GONE);
        addView(actionView);
    }

    /** Makes a bar for the window that holds view; duration in ms, 0 keeps it until dismissed. */
    public static COUISnackBar make(View view, String text, int duration) {
        COUISnackBar bar = new COUISnackBar(view.getContext());
        bar.contentView.setText(text);
        bar.duration = duration;
        bar.parentView = view.getRootView().findViewById(android.R.id.content);
        return bar;
    }

    /** Shows the action; a tap runs listener and dismisses the bar. */
    public void setOnAction(int resId, View.OnClickListener listener) {
        actionView.setText(resId);
        actionView.setVisibility(VISIBLE);
        actionView.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
    }

    public void show() {
        parentView.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (duration != 0) {
            postDelayed(dismissRunnable, duration);
        }
    }

    public void dismiss() {
        removeCallbacks(dismissRunnable);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
