/*
 * Stand-in for the vendor widget library's selectable card row
 * com.garberex.appcompat.cardlist.COUICardListSelectedItemLayout, which no registry serves: a
 * LinearLayout whose selection highlight is its background colour.
 */
package com.garberex.appcompat.cardlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class COUICardListSelectedItemLayout extends LinearLayout {

    public COUICardListSelectedItemLayout(Context context) {
        super(context);
    }

    public COUICardListSelectedItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUICardListSelectedItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
