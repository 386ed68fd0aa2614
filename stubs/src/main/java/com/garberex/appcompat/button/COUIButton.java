/*
 * Stand-in for the vendor widget library's button com.garberex.appcompat.button.COUIButton, which no registry
 * serves: an AppCompat button; its fill colour is set as the background tint.
 */
package com.garberex.appcompat.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class COUIButton extends AppCompatButton {

    public COUIButton(Context context) {
        super(context);
    }

    public COUIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableColor(int color) {
        setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
