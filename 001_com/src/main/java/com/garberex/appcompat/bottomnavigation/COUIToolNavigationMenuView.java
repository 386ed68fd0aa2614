/*
 * Lays tool navigation items out side by side: the available width is split evenly among the
 * children, and each child is measured at exactly its share, capped at half the width, and at the
 * fixed itemHeight. The view's own start and end margins are set to edgePadding. edgePadding comes
 * from one of two dimension resources, chosen by item layout type, and is recomputed in the
 * constructors, on configuration change and when the layout type is set. itemHeight is only
 * assigned through setItemHeight, so it is 0 until that method is called.
 */
package com.garberex.appcompat.bottomnavigation;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.support.appcompat.R;

public class COUIToolNavigationMenuView extends COUINavigationMenuView {

    public int itemHeight;

    public int edgePadding;

    /**
     * onMeasure indexes this array by child position, so it holds widths for at most five
     * children.
     */
    public int[] itemWidths;

    public COUIToolNavigationMenuView(Context context) {
        this(context, null);
    }

    public COUIToolNavigationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_padding);
        // Layout type 0 keeps the edge padding resource; any other type switches to the default
        // padding resource.
        if (getItemLayoutType() != 0) {
            edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_default_padding);
        }
        itemWidths = new int[5];
    }

    public COUIToolNavigationMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_padding);
        if (getItemLayoutType() != 0) {
            edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_default_padding);
        }
        itemWidths = new int[5];
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_padding);
        if (getItemLayoutType() != 0) {
            edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_default_padding);
        }
        // The cast requires the parent to supply MarginLayoutParams.
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        params.setMarginStart(edgePadding);
        params.setMarginEnd(edgePadding);
        setLayoutParams(params);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The margins are reapplied on every measure, so edgePadding values changed by
        // setItemLayoutType take effect here.
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        params.setMarginStart(edgePadding);
        params.setMarginEnd(edgePadding);
        setLayoutParams(params);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int menuItemCount = getChildCount();
        int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
        // Substituting 1 for an empty menu avoids division by zero; the loops below then run zero
        // times.
        int count = menuItemCount == 0 ? 1 : menuItemCount;
        int smallestWidth = width / count;
        // The remainder is handed out one pixel at a time to the first items. For example, width
        // 302 with 4 children gives smallestWidth 75 and extra 2, so the widths are 76, 76, 75 and
        // 75.
        int extra = width - smallestWidth * menuItemCount;
        for (int i = 0; i < menuItemCount; i++) {
            itemWidths[i] = smallestWidth;
            if (extra > 0) {
                itemWidths[i]++;
                extra--;
            }
        }

        int totalWidth = 0;
        for (int i = 0; i < menuItemCount; i++) {
            final View item = getChildAt(i);
            // With a single child and width 300, its share is 300 but it is measured at 150.
            item.measure(MeasureSpec.makeMeasureSpec(Math.min(width / 2, itemWidths[i]),
                    MeasureSpec.EXACTLY), heightSpec);
            ViewGroup.LayoutParams param = item.getLayoutParams();
            param.width = item.getMeasuredWidth();
            totalWidth += item.getMeasuredWidth();
        }
        // The view's measured width is the sum of the item widths, not the incoming spec size, so
        // it can be narrower than width.
        int dimensionX = resolveSizeAndState(totalWidth,
                MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), 0);
        int dimensionY = resolveSizeAndState(itemHeight, heightSpec, 0);
        setMeasuredDimension(dimensionX, dimensionY);
    }

    @Override
    public void setItemHeight(int height) {
        itemHeight = height;
    }

    @Override
    public void setItemLayoutType(int itemLayoutType) {
        super.setItemLayoutType(itemLayoutType);
        // A non-zero type switches to the default padding, but setting type 0 here does not
        // restore the edge padding resource.
        if (getItemLayoutType() != 0) {
            edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_default_padding);
        }
    }

}
