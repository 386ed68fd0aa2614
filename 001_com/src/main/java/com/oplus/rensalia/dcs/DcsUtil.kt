package com.oplus.rensalia.dcs

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dcs.data.BaseData
import com.oplus.statistics.OplusTrack

/**
 * Every send is skipped when the context is null or tracking was disabled by init.
 */
object DcsUtil {
    private const val TAG: String = "DcsUtil"
    private const val APP_ID: String = "116300"
    private const val CUSTOM_LAUNCH_EVENT_ID: String = "bg_app_custom_launch"
    private const val CUSTOM_LAUNCH_EVENT_APP_ID: String = "21000"
    private const val CUSTOM_LAUNCH_EVENT_LOG_TAG: String = "210001"

    private var context: Context? = null

    private var isEnabled: Boolean = true

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, enable: Boolean = true) {
        // The context and flag are stored even when enable is false, so calling init with false
        // turns every later track call into a no-op.
        DcsUtil.context = context
        isEnabled = enable
        if (enable) {
            OplusTrack.init(context)
        }
    }

    @JvmStatic
    fun appLaunchTrack() {
        if (!isEnabled) {
            return
        }
        val context = context ?: return
        LogUtil.w(TAG, "app Launch Track")
        // The launch event uses its own app id and log tag, not APP_ID, and it sends no event map.
        OplusTrack.onCommon(context, CUSTOM_LAUNCH_EVENT_APP_ID, CUSTOM_LAUNCH_EVENT_LOG_TAG, CUSTOM_LAUNCH_EVENT_ID, null)
    }

    @JvmStatic
    fun track(data: BaseData) {
        // Data that fails isLegal is dropped with a warning and never sent.
        if (data.isLegal()) {
            track(data.group, data.eventId, data.objectToMap())
        } else {
            LogUtil.w(TAG, "track data [" + data.eventId + "] is illegal!")
        }
    }

    @JvmStatic
    fun track(logTag: String, eventId: String, eventMap: Map<String, String>?) {
        if (!isEnabled) {
            return
        }
        val context = context ?: return
        OplusTrack.onCommon(context, APP_ID, logTag, eventId, eventMap)
    }

    @JvmStatic
    @JvmOverloads
    fun trackBatch(logTag: String, eventId: String, eventListMap: List<Map<String, String>>, flagSendTo: Int = 1) {
        if (!isEnabled) {
            return
        }
        val context = context ?: return
        OplusTrack.onCommonBatch(context, APP_ID, logTag, eventId, eventListMap, flagSendTo)
    }

}
