/*
 * Prepares one track record's JSON for upload. processTrackData parses the record and, when it has
 * both a head and a body object, fills base info into the head for this appId. It then logs a
 * version with some head fields removed and returns the parsed object. It returns null if any step
 * throws.
 */
package com.oplus.nearx.track.internal.upload

import androidx.annotation.VisibleForTesting
import com.oplus.nearx.track.TrackApi
import com.oplus.nearx.track.internal.balance.TrackBalanceManager
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.ConfigSnapshot
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.TrackParseUtil
import org.json.JSONObject
import app.track.balance.TrackUploadRequest

internal class TrackUploadTask2(
    private val appId: Long,
    uploadHost: String,
    backupHost: String,
    private val trackBean: TrackBean,
    remoteConfigManager: ConfigSnapshot
) {

    var retryCount: Int = 0
    private val balancer: TrackBalanceManager = TrackApi[appId].getBalanceManager()
    private val storage = TrackUploadRequest(appId)


    @VisibleForTesting
    fun processTrackData(trackData: String, lastRequestTime: Long): JSONObject? {
        // runCatching catches anything thrown here, from malformed JSON to a failure inside
        // fillBaseInfo, so the method reports failure only through a null result.
        val o = runCatching {
            val localJson = JSONObject(trackData)
            val startJsonObject = localJson.optJSONObject("head")
            val localBody = localJson.optJSONObject("body")
            if (startJsonObject != null && localBody != null) {
                // optLong gives 0 when head_switch is missing or not numeric, so fillBaseInfo
                // still runs with a zero switch.
                val headSwitch = localBody.optLong("head_switch")
                TrackParseUtil.fillBaseInfo(appId, startJsonObject, lastRequestTime, headSwitch)
            }
            // Logs a copy of the data without the device identifying head fields
            LogUtil.logger.d(
                "TrackUpload",
                "appId=[${appId}], dataType=[${trackBean.data_type}] dataJson=${
                    JSONObject(localJson.toString()).apply {
                        optJSONObject("head").apply {
                            if (this != null) {
                                remove("\$client_id")
                                remove("\$app_uuid")
                                remove("\$carrier")
                            }
                        }
                    }
                }",
                null
            )
            // The returned object is the original, not the logged copy, so it still carries the
            // head fields removed for logging.
            localJson
        }
        o.run {
            this.exceptionOrNull()?.let {
                // The stack trace is logged here, and the caller then receives null from getOrNull
                // below.
                LogUtil.logger.e("TrackUploadWithTrackBeanTask", LogUtil.getStackTraceMsg(it))
            }
        }
        return o.getOrNull()
    }
}
