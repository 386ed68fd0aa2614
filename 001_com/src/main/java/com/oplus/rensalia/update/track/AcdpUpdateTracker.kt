/*
 * Builds one analytics event for each config-update run and hands it to TrackDataSink as a flat
 * string map. The map holds trigger and device meta info, URL-update and config-update results,
 * local configs, errors, the next delay and a 5-minute time-bucket id. recordSkipEvent stores
 * skipped update events in the shared "common" key-value store, and the next event drains them
 * through consumeSkipEvents. A DNS probe result is attached only when probing is enabled, the gray
 * sample is hit, an UnknownHostException occurred and a domain map is configured. A companion
 * mutex and a stored last-probe timestamp throttle that probe across all tracker instances.
 */
package com.oplus.rensalia.update.track

import android.content.Context
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.update.acdp.data.AcdpUpdateConfig
import com.oplus.rensalia.update.acdp.utils.AcdpReportGraySampler
import com.oplus.rensalia.update.acdp.utils.DnsCheckInfoCollector
import com.oplus.rensalia.update.helper.data.ConfigUpdateResult
import com.oplus.rensalia.update.helper.data.UrlUpdateResult
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import dratelin.event.UpdateEvent
import tracking.TrackDataSink
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 配置拉取上报跟踪类
 */
class AcdpUpdateTracker(private val dcsTrackManager: TrackDataSink) {

    /**
     * Each KEY_ value is the field name in the reported map, and PERIOD_TIME_MIN is the bucket
     * width in minutes used for the time period id.
     */
    companion object {
        private const val TAG = "AcdpUpdateTracker"

        private const val EVENT_ID = "acdp_update_result"
        private const val KEY_TRIGGER_INFO = "trig"
        private const val KEY_META_INFO = "meta"
        private const val KEY_SKIP_EVENT = "skip_event"
        private const val KEY_URL_UPDATE_REQ_BODY = "url_req_body"
        private const val KEY_URL_UPDATE_RESP_STATE = "url_resp_stat"
        private const val KEY_URL_FAIL_KEYS = "url_fail_keys"
        private const val URL_FAIL_KEYS_EMPTY = "no_keys"
        private const val KEY_URL_UPDATED_SIZE = "url_resp_cnt"
        private const val KEY_URL_UPDATE_COST_MS = "url_cost"
        private const val KEY_CONFIG_UPDATE_SUCCESS_SIZE = "ok_cfg_cnt"
        private const val KEY_CONFIG_UPDATE_SUCCESS = "ok_cfg"
        private const val KEY_CONFIG_UPDATE_FAIL_SIZE = "fail_cfg_cnt"
        private const val KEY_CONFIG_UPDATE_FAIL = "fail_cfg"
        private const val KEY_CONFIG_UPDATE_COST_MS = "cfg_cost"
        private const val KEY_LOCAL_CONFIG_SIZE = "cur_cfg_cnt"
        private const val KEY_LOCAL_CONFIG = "cur_cfg"
        private const val KEY_ERRORS = "errs"
        private const val KEY_DELAY_NEXT_UPDATE_MS = "nxt_dl"
        private const val KEY_TIME_PERIOD_ID = "tid"
        private const val KEY_DNS_CHECK_INFO = "dns_chk"
        private const val KEY_DNS_PROBE_LAST_TIME = "dns_probe_ts"
        private const val ACDP_UPDATE_CONFIG_NAME = "acdp_update_config"
        private const val PERIOD_TIME_MIN = 5

        /**
         * Opened lazily on first use; it holds both the pending skip-event record and the last DNS
         * probe timestamp.
         */
        private val commonRW: KeyValueStore by lazy { OKVRW.getRW("common") }

        /** DNS 探测全局节流互斥锁 */
        private val DNS_PROBE_MUTEX = Mutex()

        /**
         * 记录被跳过的更新事件，在下次上报时一并带上
         *
         * @param event 被跳过的事件
         * @param startTime 事件触发的时间戳（毫秒）
         */
        @Synchronized
        fun recordSkipEvent(event: UpdateEvent, startTime: Long) {
            // 使用 commonRW 读取已有记录：格式 { "eventId": [timestamp1, timestamp2, ...] }
            val existing = commonRW.getString(KEY_SKIP_EVENT, "")
            // A missing or empty stored string starts a new map, and a parse that yields null also
            // falls back to an empty map.
            val map = if (TextUtils.isEmpty(existing)) {
                mutableMapOf()
            } else {
                val type = object : TypeToken<MutableMap<String, MutableList<Long>>>() {}.type
                ParseUtil.parseJsonFromString(existing, type) as MutableMap<String, MutableList<Long>>? ?: mutableMapOf()
            }
            // 若该事件 id 已有记录列表则取出，否则新建列表
            val list = map.getOrElse(event.eventId.name) { mutableListOf() }
            // Timestamps are appended, so each skip of the same event id is kept, e.g. skips at
            // 1000 and 2000 give {"X":[1000,2000]}.
            list.add(startTime)
            map[event.eventId.name] = list
            // 写回 commonRW
            commonRW.putString(KEY_SKIP_EVENT, ParseUtil.toJsonString(map))
        }

        /**
         * 获取并清空已记录的“跳过事件”，用于上报到大数据后重置记录。
         *
         * @return 跳过事件的原始数据，格式 { "eventId": [timestamp1, timestamp2, ...] }
         */
        @Synchronized
        private fun consumeSkipEvents(): Map<String, List<Long>> {
            // Both companion methods are @Synchronized on the same lock, so a record cannot slip
            // in between this read and the remove.
            val result = commonRW.getString(KEY_SKIP_EVENT, "")
            return if (TextUtils.isEmpty(result)) {
                emptyMap()
            } else {
                // The key is removed before parsing, so a record that fails to parse is dropped
                // rather than kept for a later event.
                commonRW.remove(KEY_SKIP_EVENT)
                val type = object : TypeToken<Map<String, List<Long>>>() {}.type
                ParseUtil.parseJsonFromString(result, type) as Map<String, List<Long>>? ?: emptyMap()
            }
        }
    }

    /**
     * Suspends because building the data may wait on the DNS probe mutex and run the probe.
     */
    suspend fun track(context: Context,
                      triggerInfo: TriggerInfo,
                      updateResult: Pair<UrlUpdateResult?, ConfigUpdateResult?>,
                      localConfigs: Map<String, UnitConfig>,
                      delayMs: Long,
                      errorTraces: List<String>) {
        val data = buildEventData(context, triggerInfo, updateResult, localConfigs, delayMs, errorTraces)
        dcsTrackManager.trackEvent("config_update", EVENT_ID, data)
    }

    private suspend fun buildEventData(context: Context,
                                       triggerInfo: TriggerInfo,
                                       updateResult: Pair<UrlUpdateResult?, ConfigUpdateResult?>,
                                       localConfigs: Map<String, UnitConfig>,
                                       delayMs: Long,
                                       errorTraces: List<String>): Map<String, String> {
        return HashMap<String, String>().also {
            // 1.触发信息
            it[KEY_TRIGGER_INFO] = triggerInfo.toString()
            // Meta info is read fresh on every event, so system property or product changes show
            // up in the next report.
            it[KEY_META_INFO] = getMetaInfo()
            // 2.服务端信息
            val urlUpdateResult = updateResult.first
            if (urlUpdateResult != null) {
                // The request body is reported only when trace info is present.
                urlUpdateResult.traceInfo?.let { traceInfo ->
                    it[KEY_URL_UPDATE_REQ_BODY] = traceInfo.body
                }
                // A null response shows up as "HttpCode:null" rather than the key being omitted.
                it[KEY_URL_UPDATE_RESP_STATE] = "State:${urlUpdateResult.state};" +
                        "HttpCode:${urlUpdateResult.response?.code}"
                // A missing response or data list is reported as the string "null".
                it[KEY_URL_UPDATED_SIZE] = "${urlUpdateResult.response?.data?.size}"
                it[KEY_URL_UPDATE_COST_MS] = "${urlUpdateResult.costMs}"

                // DNS 预检评估
                val dnsCheckInfo = buildDnsCheckInfo(context, urlUpdateResult.exceptions)
                if (dnsCheckInfo != null) {
                    it[KEY_DNS_CHECK_INFO] = dnsCheckInfo
                    LogUtil.info(TAG, "buildEventData, dns_chk attached, length=${dnsCheckInfo.length}")
                }

                // URL更新请求失败时，上报响应中的非空key
                if (!urlUpdateResult.isSuccess) {
                    it[KEY_URL_FAIL_KEYS] = buildPushKeyInfo(urlUpdateResult)
                }
            }
            // 3.配置更新结果
            val configUpdateResult = updateResult.second
            // Without a config-update result, none of the config success, fail or cost keys are
            // added.
            if (configUpdateResult != null) {
                // 配置更新成功，配置更新失败，配置更新耗时
                it[KEY_CONFIG_UPDATE_SUCCESS_SIZE] = "${configUpdateResult.successIds.size}"
                it[KEY_CONFIG_UPDATE_SUCCESS] = "${configUpdateResult.successIds}"
                it[KEY_CONFIG_UPDATE_FAIL_SIZE] = "${configUpdateResult.failIds.size}"
                it[KEY_CONFIG_UPDATE_FAIL] = "${configUpdateResult.failIds}"
                it[KEY_CONFIG_UPDATE_COST_MS] = "${configUpdateResult.costMs}"
            }
            // 4.当前本地配置
            it[KEY_LOCAL_CONFIG_SIZE] = "${localConfigs.size}"
            // Sorting by config key keeps the reported list order stable whatever the order of the
            // input map.
            it[KEY_LOCAL_CONFIG] = "${localConfigs.toSortedMap().values.map { it.toString() }}"
            // 5.失败错误信息
            it[KEY_ERRORS] = errorTraces.toString()
            // 6.下次更新延迟
            val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT)
            // The value is the raw millisecond count, as a decimal string.
            it[KEY_DELAY_NEXT_UPDATE_MS] = "$delayMs"
            // 7.时间段信息，触发时间按5分钟向下取整
            val calendar = Calendar.getInstance(Locale.ROOT).apply {
                // Rounds the trigger time down to a 5-minute bucket in the default time zone, e.g.
                // 10:37:45.123 gives minute 37/5*5=35, then 10:35:00.000, formatted as
                // yyyyMMdd_103500.
                timeInMillis = triggerInfo.startTime
                set(Calendar.MINUTE, get(Calendar.MINUTE) / PERIOD_TIME_MIN * PERIOD_TIME_MIN)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            it[KEY_TIME_PERIOD_ID] = dateFormat.format(calendar.time)
            // 8.跳过事件信息
            val skipEvents = consumeSkipEvents()
            it[KEY_SKIP_EVENT] = "$skipEvents"
        }
    }

    /**
     * 采集 DNS 域名解析评估结果。
     *
     * @param context 上下文
     * @param exceptions URL 更新阶段产生的异常列表
     * @return JSON 字符串，不满足条件时返回 null
     */
    private suspend fun buildDnsCheckInfo(context: Context, exceptions: List<Exception>): String? {
        // If no newest config can be loaded, a default AcdpUpdateConfig is used, so dnsProbeConfig
        // always has a value.
        val config = ConfigLoaderUtils.getNewestConfig(ACDP_UPDATE_CONFIG_NAME, AcdpUpdateConfig::class.java)
            ?: AcdpUpdateConfig()
        val dnsConfig = config.dnsProbeConfig

        if (!dnsConfig.enable || !AcdpReportGraySampler.isHitGray(context)) {
            // isHitGray is evaluated again only to show its value in this log line.
            LogUtil.debug(TAG, "buildDnsCheckInfo skip: enable=${dnsConfig.enable}, " +
                "hitGray=${AcdpReportGraySampler.isHitGray(context)}")
            return null
        }
        // 仅在真正发生 DNS 解析失败时才启动采集
        if (exceptions.none { it is UnknownHostException }) {
            LogUtil.debug(TAG, "buildDnsCheckInfo skip: no UnknownHostException, " +
                "exceptions=${exceptions.map { it.javaClass.simpleName }}")
            return null
        }
        val domainMap = dnsConfig.domainMap
        if (domainMap.isEmpty()) {
            LogUtil.debug(TAG, "buildDnsCheckInfo skip: domainMap empty")
            return null
        }
        LogUtil.info(TAG, "buildDnsCheckInfo start: domainCount=${domainMap.size}, " +
            "timeoutMs=${dnsConfig.timeoutMs}, minIntervalMs=${dnsConfig.minIntervalMs}")
        // The mutex is held in the companion, so only one probe runs at a time across all tracker
        // instances.
        DNS_PROBE_MUTEX.withLock {
            // 全局节流：最短间隔内不重复采集
            val now = System.currentTimeMillis()
            val lastProbeTime = commonRW.getLong(KEY_DNS_PROBE_LAST_TIME, 0L)
            // A stored 0 means no probe has run yet. Example: minIntervalMs 60000, last 100000 and
            // now 150000 give a gap of 50000, which is below the minimum, so the probe is skipped.
            if (lastProbeTime > 0L && (now - lastProbeTime) < dnsConfig.minIntervalMs) {
                LogUtil.debug(TAG, "buildDnsCheckInfo skip: interval not reached, " +
                    "lastTime=$lastProbeTime, now=$now, minIntervalMs=${dnsConfig.minIntervalMs}")
                return null
            }
            // The timestamp is stored before collecting, so a collection that fails or returns
            // null still starts a new throttle interval.
            commonRW.putLong(KEY_DNS_PROBE_LAST_TIME, now)
            // An exception from collection is logged and turned into null, so the event is still
            // sent without dns_chk.
            val info = runCatching {
                DnsCheckInfoCollector.collect(context, domainMap, dnsConfig.timeoutMs)
            }.onFailure { e ->
                LogUtil.errorWithThrowable(TAG, "buildDnsCheckInfo collect fail", e)
            }.getOrNull()
            if (info == null) {
                LogUtil.warn(TAG, "buildDnsCheckInfo collect returned null")
                return null
            }
            // The JSON string is built and returned while the lock is still held.
            val jsonStr = DnsCheckInfoCollector.toJson(info).toString()
            LogUtil.info(TAG, "buildDnsCheckInfo done: netType=${info.netType}, " +
                "resultCount=${info.dnsProbeResults.size}, jsonLen=${jsonStr.length}")
            return jsonStr
        }
    }

    private fun buildPushKeyInfo(urlUpdateResult: UrlUpdateResult): String {
        // Empty keys are dropped and the rest are sorted for stable output. A missing response,
        // missing data or only empty keys all give "no_keys".
        val keys = urlUpdateResult.response?.data?.map { it.key }
            ?.filter { it.isNotEmpty() }
            ?.sorted()
        return if (keys.isNullOrEmpty()) URL_FAIL_KEYS_EMPTY else "$keys"
    }

    /**
     * Produces "region:..;channelId:..;otaType:..;ram:..;env:..", with every part separated by
     * semicolons.
     */
    private fun getMetaInfo(): String {
        // 地域
        val region = AppStatusOwner.getRegionCode()
        // 渠道
        val channelId = if (AppStatusOwner.isFullProduct()) 0 else when {
            AppStatusOwner.isLightProduct() -> 1
            AppStatusOwner.isLightHighProduct() -> 2
            else -> 0
        }
        // OTA类型
        val otaType = SystemPropertiesCompat.getEnvironment().toString()
        // 内存大小
        val ram = Utils.getTotalMemGb().takeIf { it > 0 }?.toString() ?: ""
        // env
        val isHeyTapConfigPreview = SystemPropertiesCompat.getBoolean("debug.heytap.cloudconfig.preview")
        val isOplusConfigPreview = SystemPropertiesCompat.getBoolean("debug.oplus.cloudconfig.preview")
        // env is 1 only when both preview properties are true.
        val isPreviewEnv = isHeyTapConfigPreview && isOplusConfigPreview
        return "region:$region;channelId:$channelId;otaType:$otaType;ram:$ram;env:${if (isPreviewEnv) 1 else 0}"
    }

    /**
     * Describes what started the update run. Its toString supplies the "trig" value, and startTime
     * drives the time period id.
     */
    data class TriggerInfo(val event: UpdateEvent,
                           val priority: Int,
                           val isFull: Boolean,
                           val startTime: Long,
                           val needUpdateConfig: Boolean) {
        override fun toString(): String =
            "EventId:${event.eventId};AppCaller:${event.appCaller};SceneName:${event.sceneName};" +
                    "Priority:$priority;IsFull:$isFull;StartTime:$startTime;NeedUpdateConfig:$needUpdateConfig"
    }
}
