/*
 * Fades in and widens a divider line under an AppBarLayout as the content beneath it scrolls up.
 * The first qualifying vertical nested scroll records the app bar's measured height as the resting
 * Y of the content's first child, finds the divider and derives the Y thresholds. Each qualifying
 * start also hooks the target so that its scroll changes call onListScroll. That method maps how
 * far the tracked child has moved into the divider's alpha and side margins. ListView scrolls
 * arrive through onScroll, and RecyclerView scrolls can arrive through
 * SecondToolbarScrollListener.
 */
package com.oplus.rensalia.settings

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.oplus.rensalia.R

class SecondToolbarBehavior : CoordinatorLayout.Behavior<AppBarLayout>, AbsListView.OnScrollListener {
    private val mResources: Resources
    /**
     * Resting Y of the first content child; while it is zero or less, the setup in
     * onStartNestedScroll runs again.
     */
    private var mListFirstChildInitY = 0
    private var mDividerAlphaChangeEndY = 0
    private var mDividerAlphaRange = 0f
    private var mDividerAlphaChangeOffset = 0
    private var mDivider: View? = null
    private var mDividerParams: AppBarLayout.LayoutParams? = null
    /**
     * Y of the tracked child from the last scroll, or -1 once the tracked first item has scrolled
     * away.
     */
    private var mLocationY = 0
    private val mLocation: IntArray

    private var mNewOffset = 0
    private var mCurrentOffset = 0

    private var mDividerWidthChangeInitY = 0
    private var mDividerWidthChangeEndY = 0
    private var mDividerWidthRange = 0f
    private var mDividerWidthChangeOffset = 0


    private var mChild: View? = null
    private var mScrollView: View? = null
    private var firstVisibleItemPosition = -1
    private var mMarginLeftRight = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mResources = context.resources
        mLocation = IntArray(2)
        mMarginLeftRight = mResources.getDimensionPixelOffset(R.dimen.common_margin)
        mDividerAlphaChangeOffset = mResources.getDimensionPixelOffset(R.dimen.line_alpha_range_change_offset)
        mDividerWidthChangeOffset = mResources.getDimensionPixelOffset(R.dimen.divider_width_change_offset)
    }

    /**
     * ListView Scroller
     **/
    override fun onScrollStateChanged(absListView: AbsListView, i: Int) {}

    internal fun onListScroll() {
        mChild = mScrollView
        if (mScrollView is RecyclerView) {
            val layoutManager = (mScrollView as RecyclerView).layoutManager as LinearLayoutManager?
            if (layoutManager != null) {
                if (firstVisibleItemPosition < 0) {
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                }
                // While the latched item is still the first visible one or below it, its view is
                // measured on screen; once the list scrolls past it, -1 is used instead.
                if (firstVisibleItemPosition >= layoutManager.findFirstVisibleItemPosition()) {
                    mChild = layoutManager.findViewByPosition(firstVisibleItemPosition)
                    if (mChild != null) {
                        mChild!!.getLocationOnScreen(mLocation)
                        mLocationY = mLocation[1]
                    }
                } else {
                    mLocationY = -1
                }
            }
        } else if (mScrollView is ListView) {
            val listView = mScrollView as ListView
            if (listView.firstVisiblePosition == 0) {
                mChild = listView.getChildAt(0)
                mChild?.getLocationInWindow(mLocation)
                mLocationY = mLocation[1]
            } else {
                mLocationY = -1
            }
        } else if (mScrollView is ViewGroup) {
            // For any other container the first visible child is tracked; if there is none, mChild
            // stays the container assigned at the top.
            val horizontalScrollBar = mScrollView as ViewGroup
            if (horizontalScrollBar.childCount > 0) {
                for (i in 0 until horizontalScrollBar.childCount) {
                    if (horizontalScrollBar.getChildAt(i).visibility == View.VISIBLE) {
                        mChild = horizontalScrollBar.getChildAt(i)
                        break
                    }
                }
            }
            mChild?.getLocationInWindow(mLocation)
            mLocationY = mLocation[1]
        }
        // Clamped alpha offset: a resting Y of 200 and an alpha offset of 50 give an end Y of 150.
        // A child at 180 gives 20 and alpha 20 / 50 = 0.4, a child at 220 gives alpha 0, and any Y
        // at or below 150 gives full alpha.
        mNewOffset = when {
            mLocationY < mDividerAlphaChangeEndY -> mDividerAlphaChangeOffset
            mLocationY > mListFirstChildInitY -> 0
            else -> mListFirstChildInitY - mLocationY
        }
        mCurrentOffset = mNewOffset
        if (mLocationY > mDividerAlphaChangeEndY) {
            mDividerAlphaRange = Math.abs(mCurrentOffset).toFloat() / mDividerAlphaChangeOffset
            mDivider?.alpha = mDividerAlphaRange
        } else {
            mDivider?.alpha = 1f
        }
        // Same clamping for width: a width start Y of 180 and an offset of 40 (end Y 140) mean a
        // child at 160 gives a range of 0.5, so margins of 32 become 16. At 140 or above, the
        // margins reach 0.
        mNewOffset = when {
            mLocationY < mDividerWidthChangeEndY -> mDividerWidthChangeOffset
            mLocationY > mDividerWidthChangeInitY -> 0
            else -> mDividerWidthChangeInitY - mLocationY
        }
        mCurrentOffset = mNewOffset
        mDividerWidthRange = Math.abs(mCurrentOffset).toFloat() / mDividerWidthChangeOffset
        // Only the side margins change; the top and bottom margins are kept.
        mDividerParams?.setMargins((mMarginLeftRight * (1 - mDividerWidthRange)).toInt(), mDividerParams!!.topMargin, (mMarginLeftRight * (1 - mDividerWidthRange)).toInt(), mDividerParams!!.bottomMargin)
        mDivider?.layoutParams = mDividerParams
    }

    override fun onScroll(absListView: AbsListView, i: Int, i1: Int, i2: Int) {
        onListScroll()
    }

    /**
     * Always returns false, so it never takes part in the nested scroll itself; it only prepares
     * the fields and hooks the target.
     */
    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        if (nestedScrollAxes and ViewCompat.SCROLL_AXIS_VERTICAL != 0) {
            // When the coordinator's height minus the scrolling child's height exceeds the app
            // bar's height, nothing is set up or hooked.
            if (coordinatorLayout.height - directTargetChild.height > child.height) {
                return false
            }
            if (mListFirstChildInitY <= 0) {
                mListFirstChildInitY = child.measuredHeight
                mScrollView = target
                mDivider = child.findViewById(R.id.divider_line)
                mDividerParams = mDivider?.layoutParams as AppBarLayout.LayoutParams?
                mDividerAlphaChangeEndY = mListFirstChildInitY - mDividerAlphaChangeOffset
                mDividerWidthChangeInitY = mListFirstChildInitY - mResources.getDimensionPixelOffset(R.dimen.divider_width_start_count_offset)
                mDividerWidthChangeEndY = mDividerWidthChangeInitY - mDividerWidthChangeOffset
            }
            // This is a setter, so each call replaces the previous listener rather than adding
            // another.
            target.setOnScrollChangeListener { _, _, _, _, _ -> onListScroll() }
        }
        return false
    }
}
