/*
 * Adds layout rules to the children and then leaves all measuring to the parent menu view. The
 * rules are set before super.onMeasure runs, so the measure and layout pass that follows already
 * uses them.
 */
package com.garberex.appcompat.bottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.support.appcompat.R;

import screenutil.ScreenTypeUtil;

/**
 * Navigation menu view for tab items. On screen type 1 the item icons are centered horizontally.
 */
public class COUITabNavigationMenuView extends COUINavigationMenuView {

    public COUITabNavigationMenuView(Context context) {
        this(context, null);
    }

    public COUITabNavigationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUITabNavigationMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isSmallScreen =
                ScreenTypeUtil.getScreenType(getContext()) == 1;
        if (isSmallScreen) {
            RelativeLayout.LayoutParams param;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    // Each non-GONE child needs a view with id icon whose layout params are
                    // RelativeLayout.LayoutParams; otherwise this line throws. This class only
                    // adds the centering rule and never clears it, so it stays in place if
                    // getScreenType later returns something other than 1.
                    param = (RelativeLayout.LayoutParams) child.findViewById(R.id.icon).getLayoutParams();
                    param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
