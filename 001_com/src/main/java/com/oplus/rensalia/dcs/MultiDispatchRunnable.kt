/*
 * Runs one of five small jobs chosen by taskType, casting target and payload to the types that job
 * needs, so a mismatched pair throws at the cast. Type 0 opens a caller bind track in
 * DcsDataManager. Types 1 and 2 size UI buttons from widths measured at run time. Type 3 forwards
 * an ApiResponse to NetworkResource, and any other type passes the payload to
 * BaseProtocolTokenHandle.dispatchResult.
 */
package com.oplus.rensalia.dcs

import android.util.TypedValue
import android.widget.TextView
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.aiunit.settings.AIGCDetailFragment
import com.oplus.rensalia.settings.widget.RensaLiaDownloadButton
import com.oplus.rensalia.settings.widget.CustomProgressButton
import com.oplus.rensalia.third.dcs.data.CallerBindDurationTrack
import com.platform.usercenter.basic.core.mvvm.ApiResponse
import com.platform.usercenter.basic.core.mvvm.NetworkResource
import com.platform.usercenter.basic.core.mvvm.protocol.BaseProtocolTokenHandle

class MultiDispatchRunnable(private val target: Any?, private val payload: Any?, private val taskType: Int): Runnable {

    override fun run() {
        when(taskType) {
            0 -> {
                val manager = this.target as DcsDataManager
                val caller = this.payload as String
                // When a track for this caller is already open, it is kept rather than replaced.
                if (manager.callerSessions.containsKey(caller)) {
                    return
                }
                manager.callerSessions[caller] = CallerBindDurationTrack(caller)
            }
            1 -> {
                val fragment = this.target as AIGCDetailFragment
                val button = payload as RensaLiaDownloadButton
                // Without a root layout there is no width to size against, so nothing changes.
                if (fragment.rootLayout == null) {
                    return
                }
                // The text size is read before the width changes and set back in pixels
                // afterwards.
                val btnTextSize = button.textSize
                AppLogger.log(
                    "AIGCDetailFragment",
                    "width = ${fragment.rootLayout!!.width}, measuredWidth = ${fragment.rootLayout!!.measuredWidth}"
                )
                // Caps the button at a third of the root width using integer division, so a 1000
                // px root gives 333.
                val rowwidth: Int =
                    (fragment.rootLayout!!.width) / 3
                button.setBtnMinWidth(60.0f)
                button.setMaxWidth(rowwidth)
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize)
            }
            2 -> {
                // The button takes the text view's current width as both its touch width and its
                // own width, then redraws.
                val tv = this.payload as TextView
                val len = tv.width
                val btn = this.target as CustomProgressButton
                btn.setTouchModeWidth(len)
                btn.setWidth(tv.width)
                btn.invalidate()
            }
            3 -> {
                NetworkResource.dispatchResponse(this.target as NetworkResource, this.payload as ApiResponse)
            }
            else -> {
                BaseProtocolTokenHandle.dispatchResult(this.target as BaseProtocolTokenHandle, this.payload)
            }
        }
    }
}
