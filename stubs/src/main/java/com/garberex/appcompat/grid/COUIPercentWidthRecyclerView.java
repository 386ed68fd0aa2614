/*
 * Stand-in for the vendor widget library's percent-width list view
 * com.garberex.appcompat.grid.COUIPercentWidthRecyclerView, which no registry serves: a COUIRecyclerView
 * at full width.
 */
package com.garberex.appcompat.grid;

import android.content.Context;
import android.util.AttributeSet;
import androidx.recyclerview.widget.COUIRecyclerView;

public class COUIPercentWidthRecyclerView extends COUIRecyclerView {

    private boolean isParentChildHierarchy;

    public COUIPercentWidthRecyclerView(Context context) {
        super(context);
    }

    public COUIPercentWidthRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIPercentWidthRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The vendor list narrows nested rows in a parent-child hierarchy; at full width there is nothing to narrow. */
    public void setIsParentChildHierarchy(boolean isParentChildHierarchy) {
        this.isParentChildHierarchy = isParentChildHierarchy;
    }
}
