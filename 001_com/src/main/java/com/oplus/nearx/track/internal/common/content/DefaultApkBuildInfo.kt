/*
 * Supplies a DUID/OUID pair from StdIDSDK and can keep a copy in shared preferences. getStdId does
 * not block: when persistence is on and no id is held, it loads the stored ids and schedules a
 * background build. fetchStdId builds on the caller's thread. buildStdId holds the instance lock
 * and queries the SDK only while stdId is null, so each instance sets its id only once.
 */
package com.oplus.nearx.track.internal.common.content

import android.content.Context
import android.os.SystemClock
import com.oplus.nearx.track.StdId
import com.oplus.nearx.track.internal.common.TrackEnv
import com.oplus.nearx.track.internal.storage.sharedprefs.SharePreferenceHelper
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.stdid.sdk.StdIDSDK

class DefaultApkBuildInfo(private val context: Context, private val persistEnabled : Boolean) : StdIdSource {
    private var stdId: StdId? = null

    override fun getStdId(): StdId? {
        // With persistence off, getStdId never starts a build. It returns only what fetchStdId has
        // built.
        if (persistEnabled && stdId == null) {
            val lastDUID = SharePreferenceHelper.getDefault().getString("duid", "")
            val lastOUID = SharePreferenceHelper.getDefault().getString("ouid", "")
            // One non-blank id is enough. For example, stored duid "a" with a blank ouid gives
            // StdId("a", "").
            if (!lastDUID.isNullOrBlank() || !lastOUID.isNullOrBlank()) {
                stdId = StdId(lastDUID ?: "", lastOUID ?: "")
            }
            // Refresh the ids from the SDK in the background
            LogUtil.execute {
                buildStdId()
            }
        }
        return stdId
    }

    override fun fetchStdId(): StdId? {
        // Reading the field into a local once means the check and the return see the same value.
        val stdId = stdId
        if (stdId != null) return stdId
        // This may block on the SDK. It still returns null if the device is unsupported.
        buildStdId()
        return this.stdId
    }

    fun buildStdId() {
        // The lock serializes the background and fetch paths, so SDK init and clear calls never
        // interleave.
        synchronized(this@DefaultApkBuildInfo) {
            // An id loaded from preferences in getStdId also lands here, so no SDK query follows.
            if (stdId != null) {
                LogUtil.logger.d(
                    "DefaultApkBuildInfo",
                    "StdIDSDK buildStdId but stdId is not null",
                    null
                )
            } else {
                val startTime = SystemClock.elapsedRealtime()
                StdIDSDK.init(context)
                if (StdIDSDK.isSupported()) {
                    val duid = StdIDSDK.getDUID(context)
                    // The OUID is read only when its status allows. Otherwise it is an empty
                    // string.
                    val ouid = if (StdIDSDK.getOUIDStatus(context)) {
                        StdIDSDK.getOUID(context)
                    } else {
                        LogUtil.logger.d(
                            "DefaultApkBuildInfo",
                            "getOUIDStatus is [${StdIDSDK.getOUIDStatus(context)}]",
                            null
                        )
                        ""
                    }
                    stdId = StdId(duid = duid, ouid = ouid)
                    // Preferences are written only when the stored value differs.
                    if (persistEnabled && SharePreferenceHelper.getDefault().getString("duid", "") != duid) {
                        SharePreferenceHelper.getDefault().putString("duid", duid)
                    }
                    if (persistEnabled && SharePreferenceHelper.getDefault().getString("ouid", "") != ouid) {
                        SharePreferenceHelper.getDefault().putString("ouid", ouid)
                    }
                    // The full ids are logged only in the TEST environment.
                    if (AppContextProvider.trackEnv == TrackEnv.TEST) LogUtil.logger.d(
                        "DefaultApkBuildInfo",
                        "stdId=[$stdId]",
                        null
                    )
                } else {
                    LogUtil.logger.e(
                        "DefaultApkBuildInfo",
                        "StdIDSDK isSupported[${StdIDSDK.isSupported()}]"
                    )
                }
                // clear runs after init on both the supported and the unsupported paths.
                StdIDSDK.clear(context)
                LogUtil.logger.d(
                    "DefaultApkBuildInfo", "StdIDSDK get time=[${
                        SystemClock.elapsedRealtime() - startTime
                    }]", null
                )
            }

        }
    }
}
