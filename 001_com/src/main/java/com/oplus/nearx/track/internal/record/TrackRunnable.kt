/*
 * Records one tracking event, from building it to storing it. run() builds a TrackBean from the
 * JSON payload and NTP time, then the remote blacklist drops it or strips keys from it. It
 * transforms the bean, encrypts the built event JSON, picks a storage entity by upload type and
 * network type, and inserts that entity through the dispatcher's DAO. The result reaches callBack
 * with a state code: -100 means filtered or not transformed, -101 encryption failed, -200 insert
 * failed and 200 stored. Unless run() returned early, a per-event bitmap then decides whether head
 * and body are also written to a content provider through the dispatcher's shared DccLogWriter.
 */
package com.oplus.nearx.track.internal.record

import android.content.ContentValues
import android.net.Uri
import android.text.TextUtils
import android.util.Base64

import transform.TrackBeanTransformer

import com.heytap.mspsdk.util.BlackKeyUtil
import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.EventNetType
import com.oplus.nearx.track.internal.common.UploadType
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.common.ntp.NtpHelper
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import com.oplus.nearx.track.internal.storage.sharedprefs.SharePreferenceHelper
import com.oplus.nearx.track.internal.utils.AESUtils
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.Logger
import com.oplus.nearx.track.internal.utils.PhoneMsgUtil
import com.oplus.nearx.track.internal.utils.TrackParseUtil

import event.TrackEventEntity
import dcc.DccLogWriter
import track.event.BitMapResult

import java.nio.ByteBuffer
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONException
import org.json.JSONObject

class TrackRunnable(
    val dispatcher: TrackRecordDispatcher,
    val dataJson: JSONObject,
    val eventGroup: String,
    val eventId: String,
    val callBack: (bean: TrackBean, eventDaoId: Int, successDao: Boolean, isRealtime: Boolean, state: Int) -> Unit
) : Runnable {

    override fun run() {
        var eventTime = 0L
        var eventTimeType = 1
        val appId = dispatcher.appId
        // 是否首次请求事件规则
        val isRequestEventRuleConfig = if (AppContextProvider.isMainProcess) {
            // In the main process the flag comes from the live TrackApi. Other processes read the
            // shared-preference copy instead, which defaults to true when unset.
            ContextManager.getTrackApi(appId).isFirstRequestEventRule
        } else {
            SharePreferenceHelper.getSharePreference(appId).getBoolean("is_first_request_event_rule", true)
        }

        val jsonString = try {
            // An empty object is stored as an empty string, while a serialization failure falls
            // back to "{}".
            if (dataJson.length() == 0) "" else dataJson.toString()
        } catch (e: java.lang.Exception) {
            LogUtil.logger.d("TrackExt", e.toString())
            "{}"
        }
        // eventTime and eventTimeType keep their defaults of 0 and 1 unless this callback has run
        // by the time TrackBean is built on the next line.
        NtpHelper.getTime { time, timeType ->
            eventTime = time
            eventTimeType = timeType
        }
        val trackEventData = TrackBean(
            eventGroup, eventId, eventTime, jsonString, eventTimeType,
            isRequestEventRuleConfig = isRequestEventRuleConfig
        )
        Logger.i(
            LogUtil.logger,
            "TrackEvent",
            "appId=[$appId], data=[$trackEventData]]"
        )

        // 验证是否将根据黑名单中的key删除多余字段
        val eventFilterResult = filterBlackList(trackEventData, appId)

        // 判断是否需要上传，对节点数据进行处理
        val trackBean = if (eventFilterResult) {
            // The transform may still return null, and that case is handled the same way as a
            // blacklisted event.
            TrackBeanTransformer.transform(trackEventData, appId)
        } else {
            Logger.i(
                LogUtil.logger,
                "TrackRecord",
                "appId=[$appId], result=[success:false, msg:\"event is filtered by the blacklist\"], data=[$trackEventData]"
            )
            null
        }

        // Filtered or untransformed events stop here with state -100 and the untransformed bean.
        // Nothing is stored or written to DCC.
        if (trackBean == null) {
            callBack.invoke(trackEventData, 0, false, false, -100)
            return
        }
        // This reorders arguments for callBack. The second lambda argument (given isRealTime)
        // lands in callBack's isRealtime slot, and the third (given insert success) lands in
        // successDao.
        val resultCallback = { result: Int, _btOn: Boolean, _bIsWifi: Boolean, _state: Int ->
            callBack.invoke(trackBean, result, _bIsWifi, _btOn, _state)
        }

        val isRealTime = trackBean.is_realtime
        val uploadType = trackBean.upload_type
        val dataType = trackBean.data_type
        val trackEventObject = TrackParseUtil.buildTrackEventJson(trackBean, appId)

        // Every net type other than all-net counts as Wi-Fi here, and that selects the Wifi entity
        // variants below.
        val isWifi = (trackBean.event_net_type.value() != EventNetType.NET_TYPE_ALL_NET.value())
        LogUtil.logger.d(
            "TrackRecord",
            "appId=[$appId] event_group: ${trackBean.event_group}, event_id: ${trackBean.event_id}",
            null
        )
        // The log works on a copy made by reparsing the string. Removing client id, app uuid and
        // carrier from its head therefore leaves trackEventObject intact for encryption and for
        // the DCC write.
        LogUtil.logger.d(
            "TrackRecord",
            "appId=[$appId] uploadType[$uploadType], track event unencrypted data=[${
                JSONObject(trackEventObject.toString()).apply {
                    optJSONObject("head")?.apply {
                        remove("\$client_id")
                        remove("\$app_uuid")
                        remove("\$carrier")
                    }
                }
            }]",
            null
        )
        // Encrypts with the second element of the app's secret key pair. A null result selects the
        // encryption-failure branch below.
        val trackEvent = encryptWithBase64(
            trackEventObject.toString(),
            ContextManager.getTrackApi(appId).secretKeyPair.second
        )

        // The checks run in order. REALTIME wins whatever the network, HASH splits by Wi-Fi, and
        // every other upload type also splits by Wi-Fi. For example, a HASH event with all-net
        // type becomes TrackEventHashAllNet, and a REALTIME Wi-Fi event becomes
        // TrackEventRealTime. Each entity starts with id 0 and encryptType 1.
        val entity: TrackEventEntity? = when {
            trackEvent == null -> {
                //事件加密失败
                Logger.i(
                    LogUtil.logger,
                    "TrackRecord",
                    "appId=[$appId], result=[success:false, msg:\"event encrypt failed\"], data=[${trackEventObject.toString()}.toString()]"
                )
                null
            }
            uploadType == UploadType.REALTIME.value() -> {
                TrackEventRealTime(
                    0,
                    trackEvent,
                    trackBean.event_time,
                    encryptType = 1,
                    tag = dataType,
                    eventCacheStatus = trackBean.event_cache_status
                )
            }
            uploadType == UploadType.HASH.value() -> {
                if (isWifi) {
                    TrackEventHashWifi(
                        0,
                        trackEvent,
                        trackBean.event_time,
                        encryptType = 1,
                        tag = dataType,
                        eventCacheStatus = trackBean.event_cache_status
                    )
                } else {
                    TrackEventHashAllNet(
                        0,
                        trackEvent,
                        trackBean.event_time,
                        encryptType = 1,
                        tag = dataType,
                        eventCacheStatus = trackBean.event_cache_status
                    )
                }
            }
            isWifi -> {
                TrackEventWifi(
                    0,
                    trackEvent,
                    trackBean.event_time,
                    encryptType = 1,
                    tag = dataType,
                    eventCacheStatus = trackBean.event_cache_status
                )
            }
            else -> {
                TrackEventAllNet(
                    0,
                    trackEvent,
                    trackBean.event_time,
                    encryptType = 1,
                    tag = dataType,
                    eventCacheStatus = trackBean.event_cache_status
                )
            }
        }
        entity?.let {
            val result = dispatcher.trackEventDao.insert(mutableListOf(it))
            // The DAO signals failure with -1. Any other value counts as success and is passed on
            // to the event counter.
            val isInsertSuccess = result != -1
            if (!isInsertSuccess) {
                Logger.i(
                    LogUtil.logger,
                    "TrackRecord",
                    "appId=[$appId], result=[success:false, msg:\"event save database failed\"], data=[$trackBean]"
                )
                // A failed insert reports state -200 with the raw -1 result and returns, so the
                // DCC step is skipped.
                resultCallback.invoke(result, isRealTime, isInsertSuccess, -200)
                return

            } else {
                val isPrivate = dataType == DataType.TECH.value()
                // Balance reporting covers only stored events whose cache status is 1 and whose
                // data type is not TECH.
                if (isInsertSuccess && it.eventCacheStatus == 1 && !isPrivate) dispatcher.reportBalanceEvent(
                    mutableListOf(it),
                    uploadType
                )

                // The counter's return value, not the DAO result, becomes the count passed to
                // callBack with state 200.
                val insertResult =
                    ContextManager.getTrackApi(appId).getUploadManager().eventCounter
                        .incrementAndGetEventCount(dataType, uploadType, result, dispatcher.appId)

                resultCallback.invoke(
                    insertResult,
                    isRealTime,
                    isInsertSuccess,
                    200
                )
            }
        } ?: resultCallback.invoke(0, isRealTime, false, -101)

        // 将需要上报的事件写入 dwd_sdk_log_inc_h 表
        val bitMapConfig = if (ContextManager.getTrackApi(appId).remoteConfigManager.eventRulesLoaded) {
            // With event rules loaded, the bitmap comes from the in-memory rule keyed by group_id,
            // and a missing rule gives the default BitMapResult.
            val remoteConfigManager = ContextManager.getTrackApi(appId).remoteConfigManager
            ContextManager.getTrackApi(remoteConfigManager.appId).remoteConfigManager.configHolder.eventRuleMap
                .get("${trackBean.event_group}_${trackBean.event_id}")
                ?.let {
                    // Bit 0 enables the DCC write and bit 1 sets sendToAi. For example, 3 sets
                    // both, 2 sets only sendToAi and 1 sets only blackInsertDcc.
                    val blackInsertDcc = (it.bitMapConfig and 1) != 0L
                    val sendToAi = ((it.bitMapConfig shr 1) and 1) != 0L
                    BitMapResult(blackInsertDcc, sendToAi)
                } ?: BitMapResult()
        } else {
            // Before rules are loaded, the same bits are read from shared preferences under the
            // key group_id_dcc.
            val remoteConfigManager = ContextManager.getTrackApi(appId).remoteConfigManager
            SharePreferenceHelper.getSharePreference(remoteConfigManager.appId)
                .getLong("${trackBean.event_group}_${trackBean.event_id}_dcc")
                .let {
                    val blackInsertDcc = (it and 1) != 0L
                    val sendToAi = ((it shr 1) and 1) != 0L
                    BitMapResult(blackInsertDcc, sendToAi)
                }
        }
        LogUtil.logger.d("TrackRecord",
            "appId=[$appId] event_group: ${trackBean.event_group}, event_id: ${trackBean.event_id} bitMapConfig= $bitMapConfig",
            null)
        if (bitMapConfig.blackInsertDcc) {
            // The writer is created once per dispatcher and reused by later runnables. It targets
            // the DCC provider's dwd_sdk_log_inc_h table.
            if (dispatcher.dccLogWriter == null) {
                val context = AppContextProvider.getContext()
                dispatcher.dccLogWriter = DccLogWriter().apply {
                    this.contentResolver = context.contentResolver
                    this.uri = Uri.parse("content://com.oplus.dcc.provider.TrackContentProvider/dwd_sdk_log_inc_h")
                }
            }
            dispatcher.dccLogWriter?.let { dccLogWriter ->
                // 将 head 和 body 写入 dwd_sdk_log_inc_h 表
                val values = ContentValues()
                val head = trackEventObject.optJSONObject("head")
                val body = trackEventObject.optJSONObject("body")
                // A missing head or body skips only this write, because return@let leaves the let
                // block and not run().
                if (head == null || body == null) return@let
                values.put("head", head.toString())
                values.put("body", body.toString())
                values.put("sendToAI", bitMapConfig.sendToAi)
                // The provider insert is queued on the shared app executor, so run() finishes
                // without waiting for it.
                AppContextProvider.executor.execute { dccLogWriter.insert(values) }
            }
        }

    }

    // 根据黑名单过滤事件，返回 true 表示事件可以继续处理
    private fun filterBlackList(trackBean: TrackBean, appId: Long): Boolean {
        // Returns true to keep the event, and an event with no blacklist entry is kept untouched.
        // With a non-empty operator list, events from an unknown or unlisted operator are kept. A
        // listed operator with black keys has those keys removed and is kept, while a listed
        // operator without black keys is dropped. With no operator list, black keys are removed
        // and the event kept, and otherwise it is dropped. A JSONException keeps the event.
        val filterMap = ContextManager.getTrackApi(appId).remoteConfigManager.configHolder.eventBlackMap
        val blackEntity = filterMap.get("${trackBean.event_group}_${trackBean.event_id}") ?: return true
        // loadOperator is called only while PhoneMsgUtil.operator is still null.
        if (PhoneMsgUtil.operator == null) {
            PhoneMsgUtil.loadOperator()
        }
        val operator = PhoneMsgUtil.operator ?: ""
        try {
            val blackKey = blackEntity.blackKey.trim()
            // A blank key string or "[]" counts as having no black keys.
            val hasBlackKey = blackKey.isNotEmpty() && !TextUtils.equals(blackKey, "[]")
            val operationBlackList = blackEntity.operationBlackList
            // contains is a substring test on the raw list string, so an operator matches if its
            // text appears anywhere in that string.
            if (!operationBlackList.isNullOrEmpty() && !TextUtils.equals(operationBlackList.trim(), "[]")) {
                LogUtil.logger.d(
                    "DataFilterBlackList",
                    "appId=[$appId] EventFilter: is contains operation = [${operationBlackList.contains(operator)}]",
                    null
                )
                if (operator.isEmpty() || !operationBlackList.contains(operator)) {
                    return true
                }
                if (hasBlackKey) {
                    BlackKeyUtil.removeBlackKeys(blackKey, trackBean)
                    return true
                }
            } else if (hasBlackKey) {
                BlackKeyUtil.removeBlackKeys(blackKey, trackBean)
                return true
            }
        } catch (e: JSONException) {
            LogUtil.logger.d(
                "DataFilterBlackList",
                "appId=[$appId] EventFilter: generate cacheEventRuleMap error=[${LogUtil.getStackTraceMsg(e)}]"
            )
            return true
        }
        LogUtil.logger.d(
            "DataFilterBlackList",
            "appId=[$appId] EventFilter: blackList is open , [eventType=${trackBean.event_group}]_[eventId=${trackBean.event_id}] is in the whiteList range,can't upload",
            null
        )
        return false
    }

    // AES/CTR 加密，结果为 iv + 密文 的 Base64 字符串，失败返回 null
    private fun encryptWithBase64(source: String, key: String): String? {
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        // An empty source or key skips encryption and returns the source as it is.
        if (source.isEmpty() || key.isEmpty()) {
            return source
        }
        val result = runCatching {
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            // Key bytes are copied into a fixed 16-byte array, which always gives AES-128. A
            // 10-byte key leaves the last 6 bytes zero, and a 20-byte key is cut to its first 16.
            val keyArray = ByteArray(16)
            var index = 0
            while (index < keyBytes.size && index < 16) {
                keyArray[index] = keyBytes[index]
                index++
            }
            val keySpec = SecretKeySpec(keyArray, "AES")
            val ivSpec = IvParameterSpec(iv)
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            val encrypted = cipher.doFinal(source.toByteArray(AESUtils.CHARSET_UTF_8))
            // The output is the 16-byte IV followed by the ciphertext. CTR without padding keeps
            // the ciphertext as long as the plaintext, so a 5-byte source gives 21 bytes, which
            // encode to 28 Base64 characters.
            val buffer = ByteBuffer.allocate(16 + encrypted.size)
            buffer.put(iv)
            buffer.put(encrypted)
            Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
        }
        result.exceptionOrNull()?.let {
            LogUtil.logger.d("AESUtils", "encryptWithBase64: error=${LogUtil.getStackTraceMsg(it)}", null)
        }
        // Any exception in the block is logged and yields null.
        return result.getOrNull()
    }
}
