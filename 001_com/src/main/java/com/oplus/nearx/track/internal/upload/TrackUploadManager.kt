/*
 * Routes tracking-event uploads for one appId. In the process where
 * AppContextProvider.enableUploadProcess is set, it either schedules messages on two workers
 * (batch and realtime) or runs TrackUploadTask instances directly. In any other process, it
 * forwards the request through ContentResolver.call on TrackEventUri.uri, with the arguments
 * packed in a Bundle. flush, flushAll and flushCache first require a network through canUpload,
 * then call isUploadProcess, which does the forwarding itself and returns false. Scheduling
 * thresholds and delays come from the shared remoteConfigManager snapshot. uploadWithTrackBean
 * sends one bean synchronously, trying the primary host and then the backup host, for up to three
 * rounds.
 */
package com.oplus.nearx.track.internal.upload

import android.os.Bundle
import android.os.Message
import app.cache.TrackEventDao
import com.google.common.collect.m1
import com.oplus.nearx.track.internal.balance.BalanceEvent
import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.EventNetType
import com.oplus.nearx.track.internal.common.ResponseHelper
import com.oplus.nearx.track.internal.common.UploadType
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.common.ntp.NtpHelper
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.ConfigSnapshot
import com.oplus.nearx.track.internal.remoteconfig.RemoteAppConfigManager
import com.oplus.nearx.track.internal.remoteconfig.RemoteGlobalConfigManager
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.NetworkUtil
import com.oplus.nearx.track.internal.utils.ProcessUtil
import com.oplus.nearx.track.internal.utils.TrackParseUtil
import handler.RealtimeUploadWorker
import app.track.upload.TrackUploadWorker
import org.json.JSONArray
import track.provider.TrackEventUri

/**
 * @Description 负责事件上传的管理类
 */
class TrackUploadManager(private val appId: Long, private val eventDao: TrackEventDao, remoteConfigManager: RemoteAppConfigManager) : TrackUploadActions {
    /**
     * The RemoteAppConfigManager argument is kept only through its ConfigSnapshot type, so every
     * threshold, delay, host and switch below is read from this one object.
     */
    private val remoteConfigManager: ConfigSnapshot = remoteConfigManager
    /**
     * Both workers receive this manager, so messages they handle can call back into the flush
     * methods here.
     */
    private val batchUploadHandler: TrackUploadWorker = TrackUploadWorker(appId, this) //批量上传Handler
    private val realtimeUploadHandler: RealtimeUploadWorker = RealtimeUploadWorker(appId, this)//实时上传Handler
    /**
     * The context is captured once at construction and used for every cross-process
     * ContentResolver.call.
     */
    private val context = AppContextProvider.getContext()

    /**
     * Decides whether to upload now or later from the number of pending events; the work is only
     * scheduled here, not performed.
     */
    override fun flushChecked(eventCount: Int, apiTypeCode: Int, eventNetType: Int) {
        LogUtil.logger.d("TrackUploadManager", "appId=[$appId] flushChecked count=$eventCount, uploadType=$apiTypeCode, dataType=$eventNetType, enableUploadProcess=${AppContextProvider.enableUploadProcess}", null)
        if (AppContextProvider.enableUploadProcess) {
            when {
                // REALTIME ignores eventCount and only prepares the realtime worker for this data
                // type.
                apiTypeCode == UploadType.REALTIME.value() -> realtimeUploadHandler.prepare(eventNetType)
                apiTypeCode == UploadType.HASH.value() -> {
                    // Example: with priority 10 and eventCount 10, a BIZ event gets message 300 at
                    // once; with eventCount 9 it gets 301, delayed by lastUpdateTime.
                    if (eventCount >= remoteConfigManager.priority) {
                        batchUploadHandler.sendImmediately(Message.obtain().also {
                            // Only DataType.BIZ gets the 300 code; every other eventNetType value,
                            // TECH included, gets 310.
                            it.what = if (eventNetType == DataType.BIZ.value()) 300 else 310
                            // The Long appId is narrowed with toInt(), which keeps only its low 32
                            // bits.
                            it.arg1 = batchUploadHandler.appId.toInt()
                            it.arg2 = eventNetType
                        })
                    } else {
                        val lastUpdateTime = remoteConfigManager.lastUpdateTime
                        batchUploadHandler.sendDelayed(Message.obtain().also {
                            it.what =
                                if (eventNetType == DataType.BIZ.value()) 301 else 311
                            it.arg1 = batchUploadHandler.appId.toInt()
                            it.arg2 = eventNetType
                        }, lastUpdateTime)
                    }
                }
                else -> {
                    // This branch covers every code other than REALTIME and HASH, TIMING included,
                    // and uses retryCount as the threshold and interval as the delay.
                    if (eventCount >= remoteConfigManager.retryCount) {
                        batchUploadHandler.sendImmediately(Message.obtain().also {
                            it.what = if (eventNetType == DataType.BIZ.value()) 100 else 110
                            it.arg1 = batchUploadHandler.appId.toInt()
                            it.arg2 = eventNetType
                        })
                    } else {
                        val interval = remoteConfigManager.interval
                        batchUploadHandler.sendDelayed(Message.obtain().also {
                            it.what = if (eventNetType == DataType.BIZ.value()) 101 else 111
                            it.arg1 = batchUploadHandler.appId.toInt()
                            it.arg2 = eventNetType
                        }, interval)
                    }
                }
            }
        } else {
            LogUtil.logger.d("TrackUploadManager", "appId=[$appId] flushCheckRemote count=$eventCount, uploadType=$apiTypeCode, dataType=$eventNetType enableUploadProcess=${AppContextProvider.enableUploadProcess}", null)
            // The remote call sends all four arguments under fixed keys. Any exception is caught
            // and only logged, so the caller gets no failure signal.
            kotlin.runCatching {
                context.contentResolver.call(TrackEventUri.uri, "flushCheck", null, Bundle().also {
                    it.putLong("appId", appId)
                    it.putInt("num", eventCount)
                    it.putInt("uploadType", apiTypeCode)
                    it.putInt("dataType", eventNetType)
                })
            }.onFailure {
                LogUtil.logger.d("TrackUploadManager", "appId=[$appId] dataType=[$eventNetType] flushCheckRemote: error=$it", null)
            }
        }
    }

    /**
     * Queues one bean on the worker that matches its upload_type: code 20 for realtime and code 10
     * for everything else. Neither the network nor eventCount is checked.
     */
    override fun flushWithTrackBean(trackBean: TrackBean) {
        if (AppContextProvider.enableUploadProcess) {
            if (trackBean.upload_type == UploadType.REALTIME.value()) {
                with(realtimeUploadHandler) {
                    // Inside with(...), appId resolves to the worker's appId rather than this
                    // class's field, and is narrowed to Int.
                    sendImmediately(Message.obtain().also { it.what = 20; it.obj = trackBean; it.arg1 = appId.toInt() })
                }
            } else {
                with(batchUploadHandler) {
                    sendImmediately(Message.obtain().also { it.what = 10; it.obj = trackBean; it.arg1 = appId.toInt() })
                }
            }
        } else {
            LogUtil.logger.d("TrackUploadManager", "appId=[$appId] flushWithTrackBeanRemote trackBean=$trackBean enableUploadProcess=${AppContextProvider.enableUploadProcess}", null)
            kotlin.runCatching {
                // Outside the upload process, the bean crosses the process boundary as a JSON
                // string built by TrackBean.toJsonObject.
                context.contentResolver.call(TrackEventUri.uri, "flushWithTrackBean", null, Bundle().also {
                    it.putLong("appId", appId)
                    it.putString("trackBean", TrackBean.toJsonObject(trackBean).toString())
                })
            }.onFailure {
                LogUtil.logger.d("TrackUploadManager", "appId=[$appId] trackBean=[$trackBean] flushWithTrackBeanRemote: error=$it")
            }
        }
    }

    /**
     * Runs uploads synchronously for one upload type and data type. The network check comes first,
     * so nothing is forwarded to the other process while offline.
     */
    override fun flush(apiTypeCode: Int, eventNetType: Int) {
        LogUtil.logger.d("TrackUploadManager", "appId=[$appId] dataType=[$eventNetType] flush isMainProcess=${ProcessUtil.isMainProcess()}, enableUploadProcess =${AppContextProvider.enableUploadProcess}, uploadType=$apiTypeCode", null)
        if (!canUpload()) return
        if (!isUploadProcess()) return
        when {
            apiTypeCode == UploadType.REALTIME.value() -> {
                flushRealtime(eventNetType)
            }
            // HASH and TIMING both prepare the realtime worker, then upload all-network events.
            // Wi-Fi-only events are uploaded only while on Wi-Fi, so there are two tasks on Wi-Fi
            // and one otherwise.
            apiTypeCode == UploadType.HASH.value() -> {
                with(realtimeUploadHandler) {
                    prepare(eventNetType)
                }
                TrackUploadTask(appId, UploadType.HASH.value(), eventNetType, EventNetType.NET_TYPE_ALL_NET, eventDao, remoteConfigManager).sendUploadRequest()
                AppContextProvider.getContext()
                if (NetworkUtil.isWifi()) {
                    TrackUploadTask(appId, UploadType.HASH.value(), eventNetType, EventNetType.NET_TYPE_WIFI, eventDao, remoteConfigManager).sendUploadRequest()
                }
            }
            apiTypeCode == UploadType.TIMING.value() -> {
                with(realtimeUploadHandler) {
                    prepare(eventNetType)
                }
                TrackUploadTask(appId, UploadType.TIMING.value(), eventNetType, EventNetType.NET_TYPE_ALL_NET, eventDao, remoteConfigManager).sendUploadRequest()
                AppContextProvider.getContext()
                if (NetworkUtil.isWifi()) {
                    TrackUploadTask(appId, UploadType.TIMING.value(), eventNetType, EventNetType.NET_TYPE_WIFI, eventDao, remoteConfigManager).sendUploadRequest()
                }
            }
            else -> LogUtil.logger.w("TrackUploadManager", "uploadType=[$apiTypeCode] is error")
        }
    }

    /**
     * Sends code 400 to the batch worker without any network or process check.
     */
    override fun clearPending() {
        with(batchUploadHandler) {
            sendImmediately(Message.obtain().also {
                it.what = 400
                it.arg1 = batchUploadHandler.appId.toInt()
            })
        }

    }

    /**
     * Flushes TIMING and HASH for both BIZ and TECH. On Wi-Fi this runs eight upload tasks; on
     * other networks it runs four.
     */
    override fun flushAll() {
        LogUtil.logger.d("TrackUploadManager", "appId=[$appId] flushAll isMainProcess=${ProcessUtil.isMainProcess()}, enableUploadProcess =${AppContextProvider.enableUploadProcess}", null)
        if (!canUpload()) return
        if (!isUploadProcess()) return

        flushTimingAndHash(DataType.BIZ.value())
        flushTimingAndHash(DataType.TECH.value())
    }

    /**
     * Uploads realtime events for BIZ and TECH, using the all-network task only.
     */
    override fun flushCache() {
        LogUtil.logger.d("TrackUploadManager", "appId=[$appId] flushCache isMainProcess=${ProcessUtil.isMainProcess()}, enableUploadProcess =${AppContextProvider.enableUploadProcess}", null)
        if (!canUpload()) return
        if (!isUploadProcess()) return
        flushRealtime(DataType.BIZ.value())
        flushRealtime(DataType.TECH.value())
    }

    /**
     * Despite the name, this has a side effect: outside the upload process it sends the "flush"
     * call with only appId and returns false, so the caller stops.
     */
    fun isUploadProcess(): Boolean {
        if (AppContextProvider.enableUploadProcess) return true
        LogUtil.logger.d("TrackUploadManager", "appId=[$appId] not allow upload in this process, it will be execute in main process", null)
        LogUtil.logger.d("TrackUploadManager", "appId=[$appId] flushRemote", null)
        kotlin.runCatching {
            context.contentResolver.call(TrackEventUri.uri, "flush", null, Bundle().also {
                it.putLong("appId", appId)
            })
        }.onFailure {
            LogUtil.logger.d("TrackUploadManager", "appId=[$appId] flushRemote: error=$it", null)
        }
        return false
    }

    /**
     * 处理全量上传，即抓取缓存中所有的数据进行上传
     */
    fun flushTimingAndHash(eventNetType: Int) {
        // The realtime worker is prepared before the TIMING task and the HASH task are run for
        // this data type.
        with(realtimeUploadHandler) {
            prepare(eventNetType)
        }
        TrackUploadTask(appId, UploadType.TIMING.value(), eventNetType, EventNetType.NET_TYPE_ALL_NET, eventDao, remoteConfigManager).sendUploadRequest()
        TrackUploadTask(appId, UploadType.HASH.value(), eventNetType, EventNetType.NET_TYPE_ALL_NET, eventDao, remoteConfigManager).sendUploadRequest()

        AppContextProvider.getContext()
        // Wi-Fi-only events are attempted only when NetworkUtil.isWifi() is true at this moment;
        // otherwise they stay for a later flush.
        if (NetworkUtil.isWifi()) {
            TrackUploadTask(appId, UploadType.TIMING.value(), eventNetType, EventNetType.NET_TYPE_WIFI, eventDao, remoteConfigManager).sendUploadRequest()
            TrackUploadTask(appId, UploadType.HASH.value(), eventNetType, EventNetType.NET_TYPE_WIFI, eventDao, remoteConfigManager).sendUploadRequest()
        }
    }

    /**
     * 处理实时上传，即抓取缓存中所有的实时上传事件数据进行上传
     */
    fun flushRealtime(dataType: Int) {
        // Realtime events use only the all-network task, whatever the connection type.
        TrackUploadTask(appId, UploadType.REALTIME.value(), dataType, EventNetType.NET_TYPE_ALL_NET, eventDao, remoteConfigManager).sendUploadRequest()
    }

    /**
     * Sends one bean directly in the calling thread. There is no isUploadProcess check, so it can
     * run in any process that has a network.
     */
    override fun uploadWithTrackBean(trackBean: TrackBean) {
        LogUtil.logger.d(
            "TrackUploadManager",
            "appId=[$appId] trackBean=[$trackBean] uploadWithTrackBean isMainProcess=${ProcessUtil.isMainProcess()}, enableUploadProcess =${AppContextProvider.enableUploadProcess}",
            null
        )
        if (!canUpload()) return
        val dataType = trackBean.data_type
        // A data_type other than BIZ or TECH leaves both hosts empty, and the blank-host check
        // below then returns before any request.
        val uploadHost = when (dataType) {
            DataType.BIZ.value() -> remoteConfigManager.bizUploadHost
            DataType.TECH.value() -> remoteConfigManager.techUploadHost
            else -> ""
        }
        val backupHost = when (dataType) {
            DataType.BIZ.value() -> RemoteGlobalConfigManager.bizBackupHost
            DataType.TECH.value() -> RemoteGlobalConfigManager.techBackupHost
            else -> ""
        }
        // uploadTryCount, buildUploadJson, storage and balancer are members of this task receiver.
        with(TrackUploadWithTrackBeanTask(appId, uploadHost, backupHost, trackBean, remoteConfigManager)) {
            // Upload is gated on remoteConfigManager.isForceUpdate; when it is false, the method
            // returns without sending.
            if (!remoteConfigManager.isForceUpdate) {
                LogUtil.logger.d("TrackUploadWithTrackBeanTask", "appId[$appId] dataType[${trackBean.data_type}] enableUploadTrack is false", null)
                return
            }
            if (uploadHost.isBlank() && backupHost.isBlank()) {
                LogUtil.logger.d("TrackUpload", "appId[$appId] dataType[${trackBean.data_type}] uploadHost&&backupHost is null or blank")
                return
            }
            // The holder is initialised once before the loop if it has no value yet.
            if (AppContextProvider.getHolder().getValue() == null) AppContextProvider.getHolder().initialize()
            // The counter is reset so each call gets its own three rounds.
            uploadTryCount = 0
            // 最多尝试上传3次
            while (uploadTryCount < 3) {
                // postTime starts at 0 and is changed only by the NtpHelper callback, so it is 0
                // unless that callback has run before buildUploadJson reads it.
                var postTime = 0L
                NtpHelper.getTime { time: Long, _: Int -> postTime = time }
                val packData = JSONArray()
                // The payload is rebuilt on every round, so each retry carries a fresh post time.
                val trackEventJsonString = TrackParseUtil.buildTrackEventJson(trackBean, appId).toString()
                try {
                    val eventJson = buildUploadJson(trackEventJsonString, postTime)
                    if (eventJson != null) {
                        packData.put(eventJson)
                    }
                } catch (e: Exception) {
                    LogUtil.logger.d("TrackUploadWithTrackBeanTask", LogUtil.getStackTraceMsg(e))
                }
                // Host order: the primary host first, then the backup host only if the primary
                // fails and a backup exists. With both hosts set and every request failing, one
                // call makes up to six requests over three rounds.
                val response = if (uploadHost.isBlank()) {
                    storage.sendRequest(backupHost, packData.toString())
                } else {
                    var result = storage.sendRequest(uploadHost, packData.toString())
                    if (!result.isSuccess() && !backupHost.isBlank()) {
                        result = storage.sendRequest(backupHost, packData.toString())
                    }
                    result
                }
                // The body is decoded as UTF-8 before parsing; parsing happens only when the
                // transport reports success.
                val body = String(response.body, Charsets.UTF_8)
                val isSuccess = try {
                    // Success needs both the response's isSuccess() and a parsed code of 200. Any
                    // parse exception counts as a failure, which leads to a retry.
                    response.isSuccess() && ResponseHelper.parse(body).code == 200
                } catch (e: Exception) {
                    LogUtil.logger.d("TrackUploadWithTrackBeanTask", LogUtil.getStackTraceMsg(e))
                    false
                }
                var logResult = "appId=[$appId], trackBean=[$trackBean], result=[code:${response.code}"
                m1.n { logResult = "$logResult, msg: ${response.message}" }
                LogUtil.logger.i("TrackUpload", logResult)
                if (isSuccess) {
                    // After a success, a balance event carrying this bean's upload type and event
                    // time is posted only when remoteConfigManager.isEnabled is true.
                    if (remoteConfigManager.isEnabled) {
                        val event = BalanceEvent.create()
                        event.uploadType = trackBean.upload_type
                        event.eventTimeList = arrayListOf(trackBean.event_time)
                        balancer.postEvent(event)
                    }
                    uploadTryCount = 0
                    return
                }
                // After three failed rounds the loop ends and the method returns normally, with no
                // error passed to the caller.
                uploadTryCount++
                LogUtil.logger.d("TrackUpload", "appId[$appId] uploadTryCount[$uploadTryCount] upload fail, and go on to upload", null)
            }
        }
    }

    /**
     * Reports only whether any network is available; the connection type is checked separately
     * through NetworkUtil.isWifi() in the flush paths.
     */
    fun canUpload(): Boolean {
        val isCanUpload = NetworkUtil.isNetworkAvailable(AppContextProvider.getContext())
        if (!isCanUpload) LogUtil.logger.d("UploadTaskStart", "appId=[$appId], flush isCanUpload:$isCanUpload", null)
        return isCanUpload
    }

    companion object
}
