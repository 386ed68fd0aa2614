/*
 * Stand-in for the vendor widget library's search bar com.garberex.appcompat.searchview.COUISearchBar,
 * which no registry serves: a LinearLayout holding its EditText.
 */
package com.garberex.appcompat.searchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class COUISearchBar extends LinearLayout {
    private final EditText editText;

    public COUISearchBar(Context context) {
        this(context, null);
    }

    public COUISearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        addView(editText);
    }

    public EditText getEditText() {
        return editText;
    }
}
