/*
 * Sets up a preference screen's list and toolbar on top of BaseSettingsFragment. onCreate stores
 * the host activity, and onCreateView later uses it for theme colors, dimensions and back
 * navigation, so onCreate must run first. onCreateView styles the toolbar, sizes the divider and
 * the toolbar according to the OS level, attaches an insets listener to the app bar and registers
 * a layout listener on the list. The destroyed flag is cleared in onCreate and set in onDestroy,
 * and it decides whether that listener is registered.
 */
package com.oplus.aiunit.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.RecyclerView
import color.ColorHelper
import com.garberex.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.SDKLitUtil
import com.oplus.rensalia.settings.BaseSettingsFragment
import com.oplus.rensalia.settings.LayoutWaitListener
import insets.InsetsListener

open class BasePreferenceFragment : BaseSettingsFragment() {

    /**
     * Marked volatile so that a write from onDestroy is visible to readers on any thread. It is
     * read only in setListViewParam.
     */
    @Volatile
    private var destroyed: Boolean = false

    protected lateinit var hostActivity: AppCompatActivity
    protected var toolbar: COUIToolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        destroyed = false
        // Throws if there is no activity or if the host is not an AppCompatActivity, which leaves
        // hostActivity uninitialised.
        hostActivity = getActivity() as AppCompatActivity
    }

    /**
     * Declared final so subclasses cannot replace the list. The inflated list has pointer-down
     * action, item animation and force dark all switched off.
     */
    final override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        savedInstanceState: Bundle?
    ): RecyclerView {
        super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        return (inflater.inflate(
            com.support.preference.R.layout.coui_preference_percent_recyclerview,
            parent,
            false
        ) as COUIRecyclerView).apply {
            setEnablePointerDownAction(false)
            setLayoutManager(onCreateLayoutManager())
            itemAnimator = null
            isForceDarkAllowed = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The !! turns a null view from the superclass into a NullPointerException.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        val mToolbar = view.findViewById<COUIToolbar>(R.id.toolbar)
        toolbar = mToolbar
        // A layout without the toolbar id skips all toolbar, divider and app bar setup, including
        // registration of the layout listener.
        if (mToolbar == null) {
            return view
        }

        mToolbar.setNavigationIcon(com.support.appcompat.R.drawable.coui_back_arrow)
        mToolbar.setBackgroundColor(
            ColorHelper.getAttrColor(
                hostActivity,
                com.support.appcompat.R.attr.couiColorBackgroundWithCard
            )
        )
        mToolbar.setNavigationOnClickListener { hostActivity.onBackPressedDispatcher.onBackPressed() }

        // The divider is required once a toolbar exists; without it the !! throws.
        val divider = view.findViewById<View>(R.id.divider_line)!!
        val dividerParams = divider.layoutParams
        dividerParams.height = if (SDKLitUtil.isAtLeastOS13Point2()) {
            hostActivity.resources.getDimensionPixelSize(com.support.toolbar.R.dimen.toolbar_divider_height)
        } else {
            hostActivity.resources.getDimensionPixelOffset(com.oplus.ai.ui.base.R.dimen.divider_background_height)
        }
        divider.layoutParams = dividerParams

        toolbar?.let {
            val toolbarParams = it.layoutParams
            // The 14.0 check must come before the 13.2 check, because 14.0 also satisfies 13.2.
            // Example: with toolbar_min_height at 56 px, OS 14.0 or later gets 51 px, OS 13.2 gets
            // 56 px, and older releases use a separate app dimension.
            toolbarParams.height = when {
                SDKLitUtil.isAtLeastOS14Point0() ->
                    hostActivity.resources.getDimensionPixelSize(com.support.toolbar.R.dimen.toolbar_min_height) - 5
                SDKLitUtil.isAtLeastOS13Point2() ->
                    hostActivity.resources.getDimensionPixelSize(com.support.toolbar.R.dimen.toolbar_min_height)
                else ->
                    hostActivity.resources.getDimensionPixelOffset(com.oplus.ai.ui.base.R.dimen.toolbar_min_height_for_old)
            }
            it.layoutParams = toolbarParams
        }
        // As with the divider, this id must be present whenever the toolbar is, or the !! throws.
        val appBarLayout = view.findViewById<AppBarLayout>(com.support.preference.R.id.appbar_layout)!!
        appBarLayout.setOnApplyWindowInsetsListener(InsetsListener())
        setListViewParam(appBarLayout)
        return view
    }

    private fun setListViewParam(appBarLayout: AppBarLayout) {
        AppLogger.debug(TAG, "setListViewParam")
        // Once onDestroy has run, no listener is added.
        if (!destroyed) {
            val recyclerView = listView
            val vto = recyclerView.viewTreeObserver
            vto.addOnGlobalLayoutListener(LayoutWaitListener(appBarLayout, recyclerView))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
    }

    companion object {
        private const val TAG = "BasePreferenceFragment"
    }
}
