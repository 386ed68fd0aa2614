/*
 * A FrameLayout that, while indenting is enabled, narrows its content to a grid width.
 * PercentLayoutUtil computes that width from the visible window frame width and a grid-count
 * resource. In percentMode 1 the layout measures itself at exactly that width; in other modes it
 * keeps its width spec and pads each child left and right by half the leftover width. When no grid
 * applies, mode 0 resets the children's horizontal padding to the start and end padding this
 * layout had at construction.
 */
package com.garberex.appcompat.grid;

import layoututil.PercentLayoutUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.support.appcompat.R;

public class PercentWidthFrameLayout extends FrameLayout {
    /**
     * Holds a resource id, read with getResourceId, not the count itself; 0 means no grid
     * resource.
     */
    public int gridNumber;
    public int percentMode = 0;
    public int specialFlag;
    public boolean percentIndentEnabled = true;
    public int paddingStart;
    public int paddingEnd;

    public PercentWidthFrameLayout(Context context) {
        this(context, null);
    }

    public PercentWidthFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentWidthFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getContext() != null) {
            final TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    R.styleable.PercentWidthFrameLayout);
            gridNumber = ta.getResourceId(R.styleable.PercentWidthFrameLayout_gridNumber, 0);
            specialFlag = ta.getInteger(
                    R.styleable.PercentWidthFrameLayout_specialFlag, 0);
            percentIndentEnabled = ta.getBoolean(
                    R.styleable.PercentWidthFrameLayout_percentIndentEnabled, true);
            percentMode = ta.getInt(
                    R.styleable.PercentWidthFrameLayout_percentMode, 0);
            // This is the layout's own padding captured at inflation; onMeasure later applies it
            // to the children as a fallback.
            paddingStart = getPaddingStart();
            paddingEnd = getPaddingEnd();
            ta.recycle();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (percentIndentEnabled) {
            Rect bounds = new Rect();
            // 获取局部可见范围
            this.getWindowVisibleDisplayFrame(bounds);
            int gridNumberInt = 0;
            if (gridNumber > 0) {
                // On Q and later the resource is read as an integer; on earlier versions its
                // resolved value is read as a float and truncated to int.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    gridNumberInt = getResources().getInteger(gridNumber);
                } else {
                    TypedValue outValue = new TypedValue();
                    getResources().getValue(gridNumber, outValue, true);
                    gridNumberInt = (int) outValue.getFloat();
                }
            }
            // The grid applies only when the width spec fits inside the visible frame. A spec
            // wider than the window frame falls through to the else branch.
            if (gridNumberInt > 0 && bounds.width() > 0
                    && MeasureSpec.getSize(widthMeasureSpec) <= bounds.width()) {
                if (percentMode == 1) {
                    int childWidth = (int) PercentLayoutUtil.calculateGridWidth(bounds.width(),
                            gridNumberInt, PercentLayoutUtil.getGridType(getContext()),
                            specialFlag, getContext());
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth,
                            MeasureSpec.EXACTLY);
                } else {
                    int childWidth = (int) PercentLayoutUtil.calculateGridWidth(bounds.width(),
                            gridNumberInt, PercentLayoutUtil.getGridType(getContext()),
                            specialFlag, getContext());
                    // The offset is based on the window frame width, not this view's width. For
                    // example, a frame of 1080 and childWidth 900 give an offset of 90 on each
                    // side.
                    int offset = (bounds.width() - childWidth) / 2;
                    for (int i = 0; i < getChildCount(); i++) {
                        // Each child's top and bottom padding are kept; left and right are both
                        // set to the offset.
                        getChildAt(i).setPadding(offset, getChildAt(i).getPaddingTop(), offset,
                                getChildAt(i).getPaddingBottom());
                    }
                }
            } else {
                // In mode 1 this fallback leaves both the width spec and the children unchanged.
                if (percentMode == 0) {
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).setPadding(paddingStart,
                                getChildAt(i).getPaddingTop(), paddingEnd,
                                getChildAt(i).getPaddingBottom());
                    }
                }
            }
        }

        // Runs with the width spec replaced only in grid mode 1.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置是否启用缩进
     *
     * @param percentIndentEnabled
     */
    public void setPercentIndentEnabled(boolean percentIndentEnabled) {
        // Requests a new layout so onMeasure runs again with the new setting.
        this.percentIndentEnabled = percentIndentEnabled;
        requestLayout();
    }
}
