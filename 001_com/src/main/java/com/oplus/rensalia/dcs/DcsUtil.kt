/*
 * Sends analytics events through the tracking SDK under a fixed app id. init must run first. It
 * stores the context and an enable flag, registers the activity lifecycle callbacks once (guarded
 * by their registered flag), records the app code for the application and creates a TrackerCache
 * for that code if none exists. Each send method returns silently when disabled or before init has
 * set the context. Otherwise it builds a CommonBean or CommonBatchBean, puts logTag, eventID and
 * the JSON payload into both bean fields and params, and passes the bean to TrackSdk.send.
 */
package com.oplus.rensalia.dcs

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dcs.data.BaseData
import com.oplus.statistics.DataOverSizeException
import l5.TrackSdk
import l5.TrackerCache
import n5.CommonBatchBean
import n5.CommonBean
import o5.LifecycleCallbacks
import org.json.JSONArray
import r5.AppCodeProvider
import r5.EventMapConverter

object DcsUtil {
    private const val TAG: String = "DcsUtil"
    private const val APP_ID: String = "116300"
    private const val CUSTOM_LAUNCH_EVENT_ID: String = "bg_app_custom_launch"
    private const val CUSTOM_LAUNCH_EVENT_APP_ID: String = "21000"
    private const val CUSTOM_LAUNCH_EVENT_LOG_TAG: String = "210001"

    /**
     * This is null until init runs; each send method returns early while it is null, so events
     * tracked before init are dropped.
     */
    private var context: Context? = null

    private var isEnabled: Boolean = true

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, enable: Boolean = true) {
        // Both are stored even when enable is false, so a disabled init turns every later send
        // into a no-op.
        DcsUtil.context = context
        isEnabled = enable
        if (enable) {
            val appCode = AppCodeProvider.getAppCode(context)
            val applicationContext = context.applicationContext
            if (applicationContext != null) {
                val callbacks = LifecycleCallbacks.Holder.instance
                // The application context must be an Application, otherwise this cast throws
                // ClassCastException.
                val application = applicationContext as Application
                // register the activity lifecycle callbacks only once
                synchronized(callbacks) {
                    if (!callbacks.registered) {
                        application.registerActivityLifecycleCallbacks(callbacks)
                        callbacks.registered = true
                    }
                }
            }
            if (TextUtils.isEmpty(appCode)) {
                Log.w("OplusTrack-" + "OplusTrack", "AppCode is empty.")
            }
            AppCodeProvider.appCodes[context.applicationContext as Application] = appCode
            // create a tracker for this app code if none exists yet
            synchronized(TrackerCache::class.java) {
                val trackers = TrackerCache.trackers
                val tracker = synchronized(TrackerCache::class.java) {
                    trackers[appCode]
                }
                // An existing tracker for the same app code is kept, so repeated init calls create
                // at most one tracker per code.
                if (tracker == null) {
                    trackers[appCode] = TrackerCache(context)
                }
            }
        }
    }

    @JvmStatic
    fun appLaunchTrack() {
        if (!isEnabled) {
            return
        }
        val context = context ?: return
        LogUtil.w(TAG, "app Launch Track")
        val bean = CommonBean(context)
        bean.appId = CUSTOM_LAUNCH_EVENT_APP_ID
        bean.logTag = CUSTOM_LAUNCH_EVENT_LOG_TAG
        bean.addParam("logTag", CUSTOM_LAUNCH_EVENT_LOG_TAG)
        bean.eventId = CUSTOM_LAUNCH_EVENT_ID
        bean.addParam("eventID", CUSTOM_LAUNCH_EVENT_ID)
        bean.logMap = EventMapConverter.toJson(null).toString()
        bean.addParam("logMap", bean.logMap)
        TrackSdk.send(bean, 1)
    }

    @JvmStatic
    fun track(data: BaseData) {
        // Data that fails isLegal is logged and dropped rather than thrown, so the caller sees no
        // error.
        if (data.isLegal()) {
            // The data's group is passed as the logTag.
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
        val bean = CommonBean(context)
        bean.appId = APP_ID
        bean.logTag = logTag
        bean.addParam("logTag", logTag)
        bean.eventId = eventId
        bean.addParam("eventID", eventId)
        bean.logMap = EventMapConverter.toJson(eventMap).toString()
        bean.addParam("logMap", bean.logMap)
        TrackSdk.send(bean, 1)
    }

    @JvmStatic
    @JvmOverloads
    fun trackBatch(logTag: String, eventId: String, eventListMap: List<Map<String, String>>, flagSendTo: Int = 1) {
        if (!isEnabled) {
            return
        }
        val context = context ?: return
        val bean = CommonBatchBean(context)
        bean.appId = APP_ID
        bean.logTag = logTag
        bean.addParam("logTag", logTag)
        bean.eventId = eventId
        bean.addParam("eventID", eventId)
        val jsonArray = JSONArray()
        eventListMap.forEach {
            val json = EventMapConverter.toJson(it)
            jsonArray.put(json)
        }
        val s = jsonArray.toString()
        // batch payload size limit
        if (s.length >= 131072) {
            val message = "DataOverSizeException :" + bean.appId + ", " + bean.logTag + ", " + bean.eventId
            Log.w("OplusTrack-CommonBatchBean", message)
            throw DataOverSizeException(message)
        }
        bean.mapList = s
        bean.addParam("mapList", s)
        TrackSdk.send(bean, flagSendTo)
    }

}
