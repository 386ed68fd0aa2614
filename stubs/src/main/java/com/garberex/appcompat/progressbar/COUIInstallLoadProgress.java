/*
 * Stand-in for the vendor widget library's install and download progress button com.garberex.appcompat.progressbar.COUIInstallLoadProgress, which no registry
 * serves: an AppCompat button that keeps a progress value within its maximum; its touch-mode width
 * is its minimum width.
 */
package com.garberex.appcompat.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

public class COUIInstallLoadProgress extends AppCompatButton {

    private int max = 100;
    private int progress = 0;

    public COUIInstallLoadProgress(Context context) {
        super(context);
    }

    public COUIInstallLoadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A style of 0 means the button style, as for the widget's other constructors. */
    public COUIInstallLoadProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr != 0 ? defStyleAttr : android.R.attr.buttonStyle);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    /** Keeps the progress; the label the caller sets shows it. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
    }

    /** The width the button keeps in touch mode: it is at least that wide. */
    public void setTouchModeWidth(int width) {
        setMinWidth(width);
    }

    /** Matches this button's text size to the given label's, so the two read alike. */
    public void textAdaptation(TextView label) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize());
    }
}
