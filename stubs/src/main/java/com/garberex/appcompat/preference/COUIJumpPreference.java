/*
 * Stand-in for the vendor widget library's preference row that opens another screen com.garberex.appcompat.preference.COUIJumpPreference, which no registry
 * serves: a COUIPreference.
 */
package com.garberex.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

public class COUIJumpPreference extends COUIPreference {

    public COUIJumpPreference(Context context) {
        super(context);
    }

    public COUIJumpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIJumpPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUIJumpPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
