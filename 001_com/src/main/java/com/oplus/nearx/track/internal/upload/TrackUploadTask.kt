/*
 * Uploads the stored track events for one app, data type and network type in batches.
 * sendUploadRequest reads the upload host and the enable switch from the config snapshot, then
 * loops. Each pass queries up to 100 events from lastEventId, decrypts each one and reshapes it
 * with processTrackData. It posts the batch to the primary host or a backup domain, and on success
 * deletes the batch and advances the cursor. lastEventId lives in the instance, so a later call
 * resumes after the last uploaded batch, while retryCount restarts at zero on every call.
 */
package com.oplus.nearx.track.internal.upload

import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import com.google.common.collect.m1
import com.oplus.nearx.track.internal.balance.BalanceEvent
import com.oplus.nearx.track.internal.balance.BalanceEventTask
import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.EventNetType
import com.oplus.nearx.track.internal.common.ResponseHelper
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.common.ntp.NtpHelper
import com.oplus.nearx.track.internal.remoteconfig.ConfigSnapshot
import com.oplus.nearx.track.internal.remoteconfig.RemoteGlobalConfigManager
import com.oplus.nearx.track.internal.utils.AESUtils
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.TrackParseUtil
import app.cache.TrackEventDao
import org.json.JSONArray
import org.json.JSONObject
import app.track.balance.TrackUploadRequest
import app.track.net.TrackResponse
import app.track.util.TrackEventUtil

/**
 * @Description 单个任务
 */
internal class TrackUploadTask(
    val appId: Long,
    val netType: Int,
    val dataType: Int,
    eventNetType: EventNetType,
    private val trackEventDao: TrackEventDao,
    private val remoteConfigManager: ConfigSnapshot
) {
    companion object {
        private const val TAG = "TrackUpload"
        private const val TASK_TAG = "UploadTask"
        /**
         * Batch size; a successful batch smaller than this ends the upload loop.
         */
        private const val COUNT_PER_QUERY = 100    //每次查询条数
        /**
         * Consecutive failed uploads allowed in one sendUploadRequest call, since a success resets
         * the count.
         */
        private const val MAX_TRY_COUNT = 3        //最大执行次数

        private const val HEAD_STRING = "head"
        private const val BODY_STRING = "body"
        private const val STR_EVENT_ACCESS = "\$event_access"
    }

    /**
     * Resolved once at construction and used only to run a BalanceEventTask after a successful
     * non-tech batch is removed.
     */
    private val balanceManager = ContextManager.getTrackApi(appId).balanceManager

    /**
     * Chosen from the event net type value and netType, passed to every queryEvents call and shown
     * in logs by its simple name.
     */
    private val eventClass = TrackEventUtil.getEventClass(eventNetType.value(), netType)

    /**
     * Starting id passed to each query; it only moves after a successful upload, so a failed batch
     * is queried again.
     */
    private var lastEventId = 0L
    /**
     * Primary host, reset at the start of each sendUploadRequest call; blank means the backup
     * domain is used instead.
     */
    private var uploadHost: String = ""

    private val trackUploadRequest: TrackUploadRequest by lazy { TrackUploadRequest(appId) }
    private var retryCount = 0
    /**
     * Turns one decrypted event string into the JSON object to upload, or null if it cannot be
     * parsed. When both head and body exist, a non-empty $event_access is always removed from body
     * and copied to head unless head already has one. A head_switch in body is passed with
     * postTime to fillBaseInfo, then removed. For example, body
     * {"$event_access":"x","head_switch":3} ends with neither key, and head gains $event_access x
     * plus what fillBaseInfo writes. Missing head or body returns the input unchanged.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun processTrackData(trackData: String, postTime: Long): JSONObject? {
        try {
            val dataJson = JSONObject(trackData)
            val head = dataJson.optJSONObject(HEAD_STRING)
            val body = dataJson.optJSONObject(BODY_STRING)
            if (head != null && body != null) {
                val access = body.optString("\$event_access")
                if (access.length > 0) {
                    body.remove("\$event_access")
                }
                if (!head.has(STR_EVENT_ACCESS) && access.length > 0) {
                    head.put(STR_EVENT_ACCESS, access)
                }
                if (body.has("head_switch")) {
                    TrackParseUtil.fillBaseInfo(
                        appId,
                        head,
                        postTime,
                        body.optLong("head_switch")
                    )
                    body.remove("head_switch")
                }
            }
            //print after fill server info to head, without the device identifiers
            val printJson = JSONObject(dataJson.toString())
            // The log copy is rebuilt from the string, so stripping device identifiers here leaves
            // the returned dataJson untouched.
            printJson.optJSONObject(HEAD_STRING)?.let {
                it.remove("\$client_id")
                it.remove("\$app_uuid")
                it.remove("\$carrier")
            }
            LogUtil.logger.d(
                TAG,
                "appId=[$appId] dataType[$dataType], classType=[${eventClass.simpleName}] dataJson=$printJson",
                null
            )
            return dataJson
        } catch (ex: Throwable) {
            LogUtil.logger.w(TASK_TAG, LogUtil.getStackTraceMsg(ex))
            // Any Throwable yields null, and the caller then leaves that event out of the upload.
            return null
        }
    }

    /**
     * Business data uses the business backup domain; every other dataType uses the technical one.
     */
    private fun getBackupHost(): String {
        return when (dataType) {
            DataType.BIZ.value() -> {
                RemoteGlobalConfigManager.bizBackupDomain
            }
            else -> {
                RemoteGlobalConfigManager.techBackupDomain
            }
        }
    }

    /**
     * Ends when the query returns nothing, when a successful batch has fewer than 100 events, or
     * after three failures in a row; failures are only logged.
     */
    fun sendUploadRequest() {
        uploadHost =
            if (dataType == DataType.BIZ.value()) remoteConfigManager.bizUploadHost
            else remoteConfigManager.techUploadHost
        val enableUploadTrack = remoteConfigManager.isEnableUploadTrack
        if (!enableUploadTrack) {
            LogUtil.logger.d(
                TASK_TAG,
                "appId[" + appId + "] dataType[" + dataType + "] enableUploadTrack is false",
                null
            )
            return
        }
        // Only when both hosts are blank is a global config update requested and the call
        // abandoned; a blank primary alone falls back to the backup below.
        if (uploadHost.isBlank() && getBackupHost().isBlank()) {
            LogUtil.logger.w(
                TAG,
                "appId[$appId] dataType[$dataType] backupHost is null or blank"
            )
            LogUtil.logger.d("RemoteGlobalConfigManager", "checkUpdate globalConfig...", null)
            RemoteGlobalConfigManager.globalControl?.checkUpdate2()
            return
        }
        if (AppContextProvider.getInstance().context == null) {
            AppContextProvider.getInstance().initContext()
        }
        // Only consecutive failures count, because each success below sets this back to 0.
        retryCount = 0
        while (retryCount < MAX_TRY_COUNT) {
            val trackEventList = trackEventDao.queryEvents(
                lastEventId,
                COUNT_PER_QUERY,
                dataType,
                1,
                eventClass
            )
            if (trackEventList.isNullOrEmpty()) {
                LogUtil.logger.d(TASK_TAG, "埋点数据库为空", null)
                break
            }
            // postTime starts at 0 and takes the time handed to the NTP callback before being used
            // for head filling.
            var postTime = 0L
            NtpHelper.getNtpTime { time, _ -> postTime = time }
            val uploadJson = JSONArray()
            for (dbEvent in trackEventList) {
                val startDecodeTime = SystemClock.elapsedRealtime()
                val decodeData = dbEvent.data
                // The key is the second component of the app's security repository, read again for
                // every event.
                val key = ContextManager.getTrackApi(appId).securityRepository.second
                val decryptData = AESUtils.decrypt(dbEvent.encryptType, decodeData, key)
                LogUtil.logger.d(
                    TAG,
                    "appId=[$appId] dataType[$dataType], classType=[${eventClass.simpleName}] event data do AES Decode spends time=${SystemClock.elapsedRealtime() - startDecodeTime}",
                    null
                )
                if (decryptData.isNullOrEmpty()) {
                    LogUtil.logger.d(
                        TAG,
                        "appId=[$appId] dataType[$dataType], classType=[${eventClass.simpleName}] decryptData is null}",
                        null
                    )
                }
                // Events that decrypt to nothing or fail processTrackData stay out of uploadJson,
                // yet remain in trackEventList and are removed with it on success.
                if (!decryptData.isNullOrEmpty()) {
                    try {
                        val trackData =
                            processTrackData(decryptData, postTime) ?: continue
                        uploadJson.put(trackData)
                    } catch (ex: Exception) {
                        LogUtil.logger.w(TASK_TAG, LogUtil.getStackTraceMsg(ex))
                    }
                }
            }
            // A blank primary goes straight to the backup domain; otherwise the primary is tried
            // first, and on a failed response the backup is tried once if it is not blank.
            // userUploadHost records the host last used, for the result log.
            var userUploadHost = uploadHost
            var trackResponse: TrackResponse
            if (userUploadHost.isBlank()) {
                m1.n {
                    if (dataType == DataType.BIZ.value()) {
                        LogUtil.logger.d(
                            TAG,
                            "appId=[$appId] bizGlobalDomain is not configured, use bizBackupDomain uploadHost=${getBackupHost()}",
                            null
                        )
                    } else {
                        LogUtil.logger.d(
                            TAG,
                            "appId=[$appId] techGlobalDomain is not configured, use techBackupDomain uploadHost=${getBackupHost()}",
                            null
                        )
                    }
                }
                userUploadHost = getBackupHost()
                trackResponse = trackUploadRequest.sendRequest(userUploadHost, uploadJson.toString())
            } else {
                trackResponse = trackUploadRequest.sendRequest(userUploadHost, uploadJson.toString())
                if (!trackResponse.isSuccess) {
                    m1.n {
                        if (dataType == DataType.BIZ.value()) {
                            LogUtil.logger.d(
                                TAG,
                                "appId=[$appId] bizGlobalDomain uploadHost=$uploadHost request error ${trackResponse.message}, use bizBackupDomain uploadHost=${getBackupHost()}",
                                null
                            )
                        } else {
                            LogUtil.logger.d(
                                TAG,
                                "appId=[$appId] techGlobalDomain uploadHost=$uploadHost request error =${trackResponse.message}, use techBackupDomain uploadHost=${getBackupHost()}",
                                null
                            )
                        }
                    }
                    if (!getBackupHost().isBlank()) {
                        userUploadHost = getBackupHost()
                        trackResponse =
                            trackUploadRequest.sendRequest(userUploadHost, uploadJson.toString())
                    }
                }
            }
            // Success needs both a successful response and a parsed body code of 200; a body
            // ResponseHelper cannot parse counts as failure.
            val body = String(trackResponse.body, Charsets.UTF_8)
            val uploadResult = try {
                trackResponse.isSuccess && ResponseHelper.parse(body).code == 200
            } catch (ex: Exception) {
                LogUtil.logger.w(TASK_TAG, LogUtil.getStackTraceMsg(ex))
                false
            }
            var logResult =
                "appId=[$appId] dataType[$dataType], classType=[${eventClass.simpleName}], size=[${trackEventList.size}], result=[code:${trackResponse.code}"
            m1.n {
                logResult += ",  msg:\"${trackResponse.message}\"]"
                logResult += " uploadHost=[$userUploadHost]"
            }
            LogUtil.logger.e(TAG, logResult)
            // The cursor moves past the batch: if the last event's _id is 250, the next query
            // starts from 251.
            if (uploadResult) {
                retryCount = 0
                lastEventId = trackEventList.last()._id + 1
                val removeSuccess = trackEventDao.removeEvents(trackEventList) > 0
                LogUtil.logger.d(TAG, "appId[$appId] removeTrackEventList removeSuccess=$removeSuccess", null)
                if (removeSuccess) {
                    // Balance reporting runs only for non-tech data when the snapshot's isEnabled
                    // flag is set, on the balance executor, carrying netType and each event's
                    // eventTime.
                    if (dataType != DataType.TECH.value() && remoteConfigManager.isEnabled) {
                        val event = BalanceEvent.obtain().apply {
                            uploadType = netType
                            timestamps = trackEventList.map { it.eventTime }
                        }
                        val task = BalanceEventTask(balanceManager, event)
                        balanceManager.executor.execute(task)
                    }
                }
                // Runs after every successful upload, whether or not the removal reported any
                // rows.
                ContextManager.getTrackApi(appId).trackDbManager.dbHelper.deleteNewDb(appId, dataType, netType)
                // A full batch of 100 loops to fetch the next one; a shorter batch means the query
                // ran out of events.
                if (trackEventList.size < COUNT_PER_QUERY) {
                    LogUtil.logger.d(TAG, "appId[$appId] upload success, but size less than 100, upload end!", null)
                    break
                }
            } else {
                // lastEventId stays put, so the same events are sent again until MAX_TRY_COUNT
                // consecutive failures end the loop.
                retryCount += 1
                LogUtil.logger.d(
                    TAG,
                    "appId[$appId] dataIndex[$lastEventId] uploadTryCount[${retryCount}] upload fail, and go on to upload",
                    null
                )
            }
        }
    }
}
