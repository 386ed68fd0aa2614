/*
 * Stand-in for the vendor widget library's button com.garberex.appcompat.button.COUIButton, which no registry
 * serves: an AppCompat button; its fill colour is set as the background tint, over a rounded,
 * padded background of its own when the button has none.
 */
package com.garberex.appcompat.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
        if (getBackground() == null) {
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(Color.WHITE);
            fill.setCornerRadius(16 * density);
            setBackground(fill);
            setPadding(Math.round(16 * density), Math.round(6 * density), Math.round(16 * density), Math.round(6 * density));
        }
        setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
