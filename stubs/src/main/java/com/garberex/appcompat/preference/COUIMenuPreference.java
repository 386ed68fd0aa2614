/*
 * Stand-in for the vendor widget library's preference row with a choice menu com.garberex.appcompat.preference.COUIMenuPreference, which no registry
 * serves: an AndroidX ListPreference; the chosen value's text (`assignment`) is its summary.
 */
package com.garberex.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class COUIMenuPreference extends ListPreference {

    public COUIMenuPreference(Context context) {
        super(context);
    }

    public COUIMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIMenuPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUIMenuPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** The chosen value's text shown on the row, here its summary. */
    public void setAssignment(CharSequence assignment) {
        setSummary(assignment);
    }

    public CharSequence getAssignment() {
        return getSummary();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }
}
