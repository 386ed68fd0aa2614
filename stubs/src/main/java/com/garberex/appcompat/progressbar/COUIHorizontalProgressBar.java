/*
 * Stand-in for the vendor widget library's horizontal progress bar com.garberex.appcompat.progressbar.COUIHorizontalProgressBar, which no registry
 * serves: Android's ProgressBar in its horizontal style, which keeps and draws the progress value.
 */
package com.garberex.appcompat.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class COUIHorizontalProgressBar extends ProgressBar {

    public COUIHorizontalProgressBar(Context context) {
        this(context, null);
    }

    public COUIHorizontalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public COUIHorizontalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
