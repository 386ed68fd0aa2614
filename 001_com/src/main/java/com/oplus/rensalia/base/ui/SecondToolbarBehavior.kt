/*
 * Fades in a divider line under the toolbar of an AppBarLayout and narrows its side insets as the
 * content scrolls. On the first nested-scroll start it finds the toolbar and divider inside the
 * app bar and computes a scroll threshold from the bar's measured height. It then registers a
 * ToolbarScrollListener built around this behavior on the scrolling target. After that,
 * updateDivider reads the window position of the scroll container's first visible child and turns
 * the distance past the threshold into the divider's alpha and margins. A null toolbar field marks
 * setup as not yet done, so lookups and listener registration happen once per behavior.
 */
package com.oplus.rensalia.base.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.toolbar.scroll.ToolbarScrollListener
import com.garberex.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout
import com.oplus.rensalia.base.R
import com.support.listview.R.dimen

class SecondToolbarBehavior(private val context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<AppBarLayout>(context, attrs), AbsListView.OnScrollListener {
    /**
     * Null until the first nested scroll finds it in the app bar, and stays null if the app bar
     * has no view with that id.
     */
    var dividerLine: View? = null

    /**
     * Inset applied to both sides while the divider is at its narrowest.
     */
    private val dividerLeftMargin: Int
    private val dividerWidthChangeOffset: Int
    /**
     * Scroll distance past the threshold over which alpha rises from 0 to 1; the width change
     * starts only after this distance.
     */
    private val dividerWidthStartOffset: Int
    private val dividerHeight: Int

    private var visibleChild: View? = null
    /**
     * Reused buffer for getLocationInWindow; when there is no container it keeps its last values,
     * which start at 0.
     */
    private val location = IntArray(2)
    var dividerLayoutParams: AppBarLayout.LayoutParams? = null

    /**
     * Window y that the first visible child must rise above before the divider starts to appear.
     */
    var scrollThreshold = 0
    var toolbar: COUIToolbar? = null
    var scrollContainer: ViewGroup? = null

    init {
        val res = context.resources
        dividerLeftMargin =
            context.resources.getDimensionPixelOffset(dimen.coui_list_item_divider_left_margin)
        dividerWidthChangeOffset =
            res.getDimensionPixelOffset(R.dimen.divider_width_change_offset)
        dividerWidthStartOffset =
            res.getDimensionPixelOffset(R.dimen.divider_width_start_count_offset)
        dividerHeight = res.getDimensionPixelSize(com.support.toolbar.R.dimen.toolbar_divider_height)
    }

    /**
     * The result depends on how far the visible child has passed scrollThreshold. For example,
     * with a threshold of 300, a start offset of 40, a change offset of 120 and the child at y
     * 280, the distance is 20: alpha is 0.5 and the margins stay at dividerLeftMargin. With the
     * child at y 200 the distance is 100: alpha is 1, and (100 - 40) / 120 = 0.5 halves the
     * margins.
     */
    fun updateDivider() {
        visibleChild = null
        if (scrollContainer != null) {
            // Takes the first child that is VISIBLE, so hidden headers or placeholders do not
            // drive the divider.
            if (scrollContainer!!.childCount > 0) {
                for (i in 0 until scrollContainer!!.childCount) {
                    val child = scrollContainer!!.getChildAt(i)
                    if (child != null && child.visibility == View.VISIBLE) {
                        visibleChild = scrollContainer!!.getChildAt(i)
                        break
                    }
                }
            }
            // Falls back to the container itself when it has no visible children.
            if (visibleChild == null) {
                visibleChild = scrollContainer
            }
        }

        if (visibleChild != null) {
            visibleChild!!.getLocationInWindow(location)
        }
        // 已滚过阈值的距离，用于计算分割线的透明度和宽度
        val firstLocation = (this.scrollThreshold - location[1]).toFloat()

        val alphaRatio = (firstLocation / dividerWidthStartOffset)
        // Clamped to [0, 1]; a child still below the threshold gives a negative ratio and so alpha
        // 0.
        var alpha = if (alphaRatio > 1) 1f else (if (alphaRatio < 0) 0f else alphaRatio)

        val lengthRatio =
            (firstLocation - dividerWidthStartOffset) / dividerWidthChangeOffset

        val widthRatio = if (lengthRatio > 1) 1f else (if (lengthRatio < 0) 0f else lengthRatio)

        if (dividerLine != null) {
            if (dividerLayoutParams != null) {
                // The same inset goes to left and right, so the divider shrinks or grows evenly
                // from both sides.
                val width = ((1 - widthRatio) * dividerLeftMargin).toInt()
                dividerLayoutParams!!.setMargins(
                    width,
                    dividerLayoutParams!!.topMargin,
                    width,
                    dividerLayoutParams!!.bottomMargin
                )
            }
            // Assigning the params back makes the view pick up the changed margins.
            dividerLine!!.layoutParams = dividerLayoutParams
            dividerLine!!.alpha = alpha
        }
    }

    override fun onScroll(absListView: AbsListView, i: Int, i1: Int, i2: Int) {
        updateDivider()
    }

    /**
     * Scroll state changes are ignored; only position changes in onScroll update the divider.
     */
    override fun onScrollStateChanged(absListView: AbsListView, i: Int) {
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        val mAppBarLayout = child
        // A target that is not a ViewGroup leaves no container, so updateDivider keeps the
        // previous location.
        scrollContainer = if (target is ViewGroup) {
            target
        } else {
            null
        }
        // Setup runs only on the first nested scroll, so the listener is attached only to the
        // first target seen.
        if (toolbar == null) {
            toolbar = mAppBarLayout.findViewById<COUIToolbar>(R.id.toolbar)
            dividerLine = mAppBarLayout.findViewById<View?>(R.id.divider_line)
            // Margins are adjusted only when the divider sits directly in an AppBarLayout;
            // otherwise the params stay null.
            dividerLayoutParams = (if ((dividerLine?.layoutParams is AppBarLayout.LayoutParams)) {
                dividerLine!!.layoutParams
            } else {
                null
            }) as AppBarLayout.LayoutParams?
            scrollThreshold =
                mAppBarLayout.measuredHeight - dividerHeight + context.resources.getDimensionPixelOffset(
                    dimen.coui_list_to_ex_top_padding
                )

            // Hooks position changes of the scrolling view into this behavior.
            target.setOnScrollChangeListener(ToolbarScrollListener(this))
        }

        // Declines the nested scroll, so no further nested callbacks come here; this hook is used
        // only to find the target.
        return false
    }
}
