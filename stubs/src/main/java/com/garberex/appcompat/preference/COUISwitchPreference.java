/*
 * Stand-in for the vendor widget library's switch preference row com.garberex.appcompat.preference.COUISwitchPreference, which no registry
 * serves: an AndroidX SwitchPreferenceCompat.
 */
package com.garberex.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Each constructor and onBindViewHolder only pass through to SwitchPreferenceCompat, binding as
 * AndroidX does.
 */
public class COUISwitchPreference extends SwitchPreferenceCompat {

    public COUISwitchPreference(Context context) {
        super(context);
    }

    public COUISwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUISwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUISwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }
}
