/*
 * Stand-in for the vendor widget library's animated loading indicator
 * com.garberex.appcompat.progressbar.COUILottieLoadingView, which no registry serves: an
 * indeterminate Android ProgressBar.
 */
package com.garberex.appcompat.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class COUILottieLoadingView extends ProgressBar {

    public COUILottieLoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public COUILottieLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public COUILottieLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
