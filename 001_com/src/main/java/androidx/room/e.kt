/*
 * Runnable that picks one of nine actions by the integer a, treating c as the target and b as its
 * argument. Codes 0–3 and 5–7 hand both values to static helpers on the named classes. Code 4
 * builds and shows a save-finished snack bar on a PersonalPrivacyActivity. Any other value inserts
 * ContentValues through a DccLogWriter's content resolver. Each instance carries its whole job,
 * and a mismatched c or b type throws ClassCastException inside run.
 */
package androidx.room

import android.content.ContentValues
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.ixsalin.cryptography.core.CryptoCore
import com.ixsalin.cryptography.security.keystore.CryptoKeyStore
import com.garberex.appcompat.checkbox.COUICheckBox
import com.garberex.appcompat.snackbar.COUISnackBar
import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.aisubsystem.sdk.common.tasks.impl.OnCompletePendingResult
import com.oplus.rensalia.settings.PersonalPrivacyActivity
import com.oplus.rensalia.settings.UriClickListener
import com.oplus.rensalia.ui.R
import com.oplus.nearx.track.internal.utils.i_2
import com.platform.usercenter.account.ams.AcIDAccountManager
import com.platform.usercenter.basic.core.mvvm.protocol.BaseProtocolNoTokenHandle
import com.platform.usercenter.common.util.Submitter
import com.support.appcompat.R as AppCompatR
import com.support.snackbar.R as SnackbarR
import track.DccLogWriter

/**
 * 根据 [a] 的值执行对应操作的 Runnable。
 */
class e(
    @JvmField val c: Any?,
    @JvmField val b: Any?,
    @JvmField val a: Int
) : Runnable {
    /**
     * Convenience form for code 6 whose parameter order is swapped, so the String becomes b and
     * the Context becomes c.
     */
    constructor(b: String, c: Context) : this(c, b, 6)
    override fun run() {
        when (a) {
            0 -> QueryInterceptorDatabase.a(c as QueryInterceptorDatabase, b as String)
            1 -> CryptoCore.e(c as CryptoCore, b as String)
            2 -> COUICheckBox.a(c as COUICheckBox, b as Drawable)
            3 -> OnCompletePendingResult.a(c as OnCompletePendingResult, b as Task)
            4 -> {
                // 显示保存完成的提示条，并提供查看详情的操作
                val activity = c as PersonalPrivacyActivity 
                val rootView = activity.rootView
                val text = activity.getString(R.string.toast_save_finish)
                var context: Context = rootView.context
                // This bottom margin is used both as the layout margin and in the starting
                // translation offset.
                val dimensionPixelSize = context.resources
                    .getDimensionPixelSize(SnackbarR.dimen.coui_snack_bar_margin_bottom)
                // 向上查找可承载提示条的父布局
                var group: ViewGroup? = null
                var view: View = rootView
                // The walk stops at once on a CoordinatorLayout or on the content FrameLayout. Any
                // other FrameLayout is kept as a candidate and replaced by the next one found
                // higher up. The walk ends when the parent is not a View. For example, a rootView
                // nested in the content frame ends with group set to that content frame.
                while (true) {
                    if (view is CoordinatorLayout) {
                        group = view
                        break
                    }
                    if (view is FrameLayout) {
                        if (view.id == android.R.id.content) {
                            group = view
                            break
                        }
                        group = view
                    }
                    val parent = view.parent
                    if (parent is View) {
                        view = parent
                    } else {
                        break
                    }
                }
                // Reached only when no CoordinatorLayout or FrameLayout lies on the path to the
                // top of the tree.
                if (group == null) {
                    throw IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.")
                }
                val value = TypedValue()
                // Both attributes must resolve. If either is absent, inflation uses a wrapper with
                // Theme_COUI_Main and an error is written to the log.
                if (!context.theme.resolveAttribute(AppCompatR.attr.couiColorSurfaceTop, value, true)
                    || !context.theme.resolveAttribute(AppCompatR.attr.couiColorPrimaryNeutral, value, true)
                ) {
                    context = ContextThemeWrapper(context, AppCompatR.style.Theme_COUI_Main)
                    Log.e(
                        "COUISnackBar",
                        "Expected theme to define couiColorSurfaceTop and couiColorPrimaryNeutral."
                    )
                }
                val bar = LayoutInflater.from(context)
                    .inflate(SnackbarR.layout.coui_snack_bar_show_layout, group, false) as COUISnackBar
                bar.setContentText(text)
                // Milliseconds, since the same value is later passed to postDelayed.
                bar.setDuration(2000)
                bar.setParent(group)
                val layoutParams = bar.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = dimensionPixelSize
                bar.translationY = (bar.height + dimensionPixelSize).toFloat()
                // Only the last COUISnackBar child decides. If it is not GONE, the new bar is
                // never added to group. For example, children [A GONE, B VISIBLE] give true.
                var hasVisibleBar = false
                for (i in 0 until group.childCount) {
                    if (group.getChildAt(i) is COUISnackBar) {
                        hasVisibleBar = group.getChildAt(i).visibility != View.GONE
                    }
                }
                if (!hasVisibleBar) {
                    group.addView(bar, layoutParams)
                }
                bar.h(R.string.view_detail, UriClickListener(b as Uri, activity))
                // The runnable in s_3 is rescheduled only when a duration is set and s_3 is
                // non-null. Removing it first leaves a single pending post.
                if (bar.getDuration() != 0) {
                    val dismissRunnable = bar.s_3
                    if (dismissRunnable != null) {
                        bar.removeCallbacks(dismissRunnable)
                        bar.postDelayed(bar.s_3, bar.getDuration().toLong())
                    }
                }
                bar.visibility = View.VISIBLE
                bar.translationY = 0.0f
                bar.d(true)
                // The bar has a ViewGroup parent only if addView ran above.
                val barParent = bar.parent
                if (barParent is ViewGroup) {
                    barParent.clipChildren = false
                }
            }
            5 -> AcIDAccountManager.a(c as Context, b as Submitter)
            6 -> {
                val str = b as String 
                CryptoKeyStore.a(c as Context, str)
            }
            7 -> BaseProtocolNoTokenHandle.a(
                c as BaseProtocolNoTokenHandle,
                b
            )
            else -> {
                // Reached for every a outside 0–7, not just 8.
                val values = b as ContentValues
                val writer = c as DccLogWriter
                val uri = writer.uri
                try {
                    // use closes the client afterwards. A null client takes the first branch, and
                    // a null insert result skips the success call.
                    writer.contentResolver.acquireUnstableContentProviderClient(uri).use { provider ->
                        if (provider == null) {
                            i_2.a.c("TrackToDccHelper", "ContentProviderClient is null", null)
                        } else if (provider.insert(uri, values) != null) {
                            i_2.a.a("TrackToDccHelper", "send to dcc success", null)
                        }
                    }
                } catch (e: Throwable) {
                    i_2.a.c("TrackToDccHelper", "acquireUnstableContentProviderClient error=", e)
                }
            }
        }
    }
}
