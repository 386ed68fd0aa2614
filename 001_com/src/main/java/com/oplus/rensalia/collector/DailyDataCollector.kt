/*
 * Gathers daily usage statistics from key-value stores and reports them as two tracks through an
 * injected TrackDataSink. The "DailyData" store holds timelines, startup data, heartbeats and
 * download speed. Per-process stores, whose shared_prefs file name contains DailyProcess, hold
 * JSON count maps. reportDailyData combines unit configs, installed versions, process counts and
 * startup data, and reportTimelineData turns state timelines and heartbeats into start_end
 * windows. clearAfterUpload and clearEventData delete the keys these reports read, so calling them
 * first leaves those fields empty.
 */
package com.oplus.rensalia.collector

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.third.dcs.data.DailyDataTrack
import com.oplus.rensalia.third.dcs.data.DownloadSatisfyTrack
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import rensalia.orange.api.InstallManager
import java.io.File
import kotlin.LazyThreadSafetyMode
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tracking.TrackDataSink

/**
 * 汇总并上报每日统计数据与时间线数据
 */
object DailyDataCollector : KoinComponent {

    /**
     * Opened on first access and shared by every method through getDailyStore.
     */
    private val dailyData by lazy {
        OKVRW.getRW("DailyData")
    }

    /**
     * Koin resolves these on first use, with synchronized initialization, so concurrent first
     * callers get one instance.
     */
    private val unitConfigManager by inject<IUnitConfigManager>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val unitManager by inject<InstallManager>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val reporter by inject<TrackDataSink>(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    fun clearEventData() {
        listOf(
            "screen_timeline",
            "wifi_timeline",
            "charging_timeline"
        ).forEach { getDailyStore().remove(it) }
        LogUtil.d("DailyDataCollector", "event data cleared")
    }

    fun getDailyStore(): KeyValueStore {
        return dailyData
    }

    /**
     * 列出 shared_prefs 中名称包含 DailyProcess 的存储文件，返回去掉 .xml 后缀的名称列表
     */
    fun listProcessPrefFiles(): List<String> {
        val dataDir = BaseApplication.getApplication().applicationInfo.dataDir
        val sp = File(dataDir, "shared_prefs")
        val files = sp.list()
        return files?.filter { it.contains("DailyProcess") }?.map { it.removeSuffix(".xml") }
            ?: emptyList()
    }

    // 解析时间线中处于指定状态的时间段
    fun getTimelineWindows(state: Int, key: String): String {
        // The timeline is stored as "startMillis_state" entries joined by "|". Entries that do not
        // split into exactly two numeric parts are dropped.
        val str = getDailyStore().getString(key, "") ?: ""
        val events = str.takeIf { it.isNotEmpty() }
            ?.split("|")
            ?.mapNotNull {
                val x = it.split("_")
                if (x.size != 2) return@mapNotNull null
                val start = x[0].toLongOrNull() ?: return@mapNotNull null
                val s = x[1].toIntOrNull() ?: return@mapNotNull null
                start to s
            } ?: emptyList()
        if (events.isEmpty()) return ""
        return buildList {
            events.forEachIndexed { index, (start, s) ->
                if (s == state) {
                    // Each matching entry ends where the next entry starts, and the last one stays
                    // open until now. For state 0, "1000_0|2000_1|3000_0" gives
                    // "1000_2000|3000_<now>".
                    val end = events.getOrNull(index + 1)?.first ?: System.currentTimeMillis()
                    add("${start}_$end")
                }
            }
        }.joinToString("|")
    }

    /**
     * 清理进程、启动、心跳与下载速度数据，并记录上报时间
     */
    fun clearAfterUpload() {
        // Only processData is removed, so other keys in the per-process stores survive.
        listProcessPrefFiles().forEach { OKVRW.getRW(it).remove("processData") }
        getDailyStore().remove("startUpData")
        // Records when this cleanup ran.
        getDailyStore().putLong("lastUploadTime", System.currentTimeMillis())
        getDailyStore().remove("heartbeat_timeline")
        getDailyStore().remove("download_speed")
    }

    fun reportDailyData() {
        //queryUnits
        val unitConfigs = unitConfigManager.queryAllUnitConfigs { true }
        //statistic map
        val unitScope = unitConfigs.groupBy(keySelector = { it.unitId }).mapValues { entry ->
            entry.value.maxOf { it.publishVersion }
        }

        val unitScopeData = unitScope.entries.joinToString("|") { (unitId, version) ->
            "${unitId}_${version}"
        }

        // Only locally installed units are listed, each with its configuration version queried
        // with the false flag.
        val unitVersionData = unitScope.keys.filter { unitManager.isLocalInstalled(it.toString()) }
            .joinToString("|") { unitId ->
                "${unitId}_${unitManager.getConfigurationVersion(unitId.toString(), false)}"
            }.removeSuffix("|")

        val startupData =
            getDailyStore().getString("startUpData", "")?.removeSuffix("|") ?: ""

        val processAggregate = mutableMapOf<String, Int>()
        val processDataType = object : TypeToken<Map<String, Int>>() {}.type
        // Each file is parsed inside runCatching, so a malformed file is skipped while the others
        // still count. Counts for the same key add up across processes: {"a":2} and {"a":3} give
        // "a_5".
        listProcessPrefFiles().forEach { file ->
            runCatching {
                val json = OKVRW.getRW(file).getString("processData", "")
                if (!json.isNullOrEmpty()) {
                    val itemData = Gson().fromJson<Map<String, Number>>(json, processDataType)
                    itemData.forEach { (k, v) ->
                        val count = v.toInt()
                        processAggregate[k] = (processAggregate[k] ?: 0) + count
                    }
                }
            }
        }

        val processData =
            processAggregate.entries.joinToString("|") { "${it.key}_${it.value}" }.removeSuffix("|")

        reporter.onTrack(DailyDataTrack(unitScopeData, unitVersionData, processData, startupData))
    }

    fun reportTimelineData() {
        val screenRecord = getTimelineWindows(0, "screen_timeline")
        val chargingRecord = getTimelineWindows(1, "charging_timeline")
        val wifiRecord = getTimelineWindows(1, "wifi_timeline")

        // The speed string is passed through unparsed.
        val speed = getDailyStore().getString("download_speed", "") ?: ""

        val heartbeatStr = getDailyStore().getString("heartbeat_timeline", "")
        val onlineData = run {
            // Heartbeats are millisecond timestamps joined by "|". Non-numeric entries are
            // dropped.
            heartbeatStr?.takeIf { it.isNotEmpty() }?.split("|")
                ?.mapNotNull { it.toLongOrNull() } ?: emptyList<Long>()
        }.run {
            if (isEmpty()) {
                ""
            } else {
                val segments = mutableListOf<Pair<Long, Long>>()
                // 600000 ms is ten minutes. A gap longer than that closes the current segment and
                // starts a new one.
                val threshold = 10 * 60 * 1000
                var segmentStart = this[0]
                var segmentEnd = this[0]
                for (i in 1 until size) {
                    if (this[i] - segmentEnd > threshold) {
                        segments.add(segmentStart to segmentEnd)
                        segmentStart = this[i]
                    }
                    segmentEnd = this[i]
                }
                // The final segment ends at the current time, not at the last heartbeat. For
                // example, 0, 300000, 1200000 gives "0_300000|1200000_<now>".
                segments.add(segmentStart to System.currentTimeMillis())
                segments.joinToString("|") { "${it.first}_${it.second}" }
            }
        }

        val third = DownloadSatisfyTrack(
            screenRecord,
            chargingRecord,
            wifiRecord,
            speed,
            onlineData
        )
        reporter.onTrack(third)
    }
}
