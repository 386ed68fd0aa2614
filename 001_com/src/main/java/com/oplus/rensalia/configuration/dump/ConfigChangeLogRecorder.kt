/*
 * Keeps a log of configuration changes in a key-value table, where each key is a JSON-encoded
 * UpdateRecord and each value is a set of JSON diff maps, one per changed unit. recordConfigsDiff
 * matches old and new configs by unitId, reshapes each non-empty diff and appends it under the
 * record's key. getAllRecords reads every key back into a map ordered by timestamp, and
 * cleanseRecord removes keys that are older than the retention period.
 */
package com.oplus.rensalia.configuration.dump

import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.SortedMap

object ConfigChangeLogRecorder {

    private val configDumpTable: KeyValueStore by lazy {
        OKVRW.getRW(CONFIG_DUMP_TABLE)
    }

    /**
     * These reflected types are passed to ParseUtil so it can rebuild the generic UpdateRecord key
     * and diff map from their JSON strings.
     */
    private val UPDATE_RECORD_TYPE = object : TypeToken<UpdateRecord>() {}.type

    private val DIFF_MAP_TYPE = object : TypeToken<Map<String, List<String>>>() {}.type

    private fun toFormatDiffCache(diffMap: Map<String, Pair<String, String>>, oldConfig: UnitConfig, newConfig: UnitConfig): Map<String, List<String>> {
        // Each before/after pair becomes a two-element list, so the map serialises as plain JSON
        // arrays; dump later reads indexes 0 and 1.
        val resultMap = diffMap.mapValues { entry -> listOf(entry.value.first, entry.value.second) }.toMutableMap()
        // unitId
        resultMap[""] = listOf(newConfig.unitId.toString())
        // 获取新老配置的是否白名单
        val oldModelStatus = oldConfig.isInWhiteModel()
        val newModelStatus = newConfig.isInWhiteModel()
        val modelStatusList = listOf(oldModelStatus, newModelStatus)
        val oldRegionStatus = oldConfig.isInWhiteRegion()
        val newRegionStatus = newConfig.isInWhiteRegion()
        val regionStatusList = listOf(oldRegionStatus, newRegionStatus)
        // 删除原始的whiteModels 和 whiteRegions，过滤为boolean格式
        resultMap.remove("whiteModels")
        // whiteModels is always removed, and only a change in the whitelist verdict is recorded,
        // as the old and new booleans; a changed list with the same verdict leaves no entry.
        if (modelStatusList[0] != modelStatusList[1]) {
            // 新老配置不相同，加入结果集
            resultMap[""] = modelStatusList.map { it.toString() }
        }
        resultMap.remove("whiteRegions")
        if (regionStatusList[0] != regionStatusList[1]) {
            // 新老配置不相同，加入结果集
            resultMap[""] = regionStatusList.map { it.toString() }
        }
        return resultMap
    }

    private fun updateRecordInStorage(event: String, unitDiffInfo: String) {
        val eventRecords = mutableSetOf<String>()
        // This is a read-modify-write: existing diffs for the event are copied and the new one is
        // appended, and because it is a set, an identical diff string is stored once.
        configDumpTable.getStringSet(event, mutableSetOf())?.let { eventRecords.addAll(it) }
        eventRecords.add(unitDiffInfo)
        configDumpTable.putStringSet(event, eventRecords)
    }

    fun cleanseRecord() {
        LogUtil.i(TAG, "cleanseRecord, scan and cleanse change log before $LOG_RETENTION_PERIOD_MONTHS months.")
        val currentTime = LocalDateTime.now()
        configDumpTable.keys()?.forEach {
            val updateRecord = ParseUtil.parseJsonFromString(it, UPDATE_RECORD_TYPE) as? UpdateRecord
            if (updateRecord == null) {
                LogUtil.i(TAG, "cleanseRecord, containing abnormal null event after parsing.")
                return@forEach
            }
            // A missing or non-numeric timestamp falls back to 0, the epoch, so such records are
            // always old enough to be removed.
            val timestamp = updateRecord.timeStamp
                .toLongOrNull() ?: 0L
            val logTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp),
                ZoneId.systemDefault()
            )
            LogUtil.i(TAG, "cleanseRecord, time: $logTime, $updateRecord")
            // Whole months are counted, so a record logged 3 full months ago gives 3 and is
            // removed, while one a day short gives 2 and stays.
            val timeBetweenMonths = logTime.until(currentTime, ChronoUnit.MONTHS)
            if (timeBetweenMonths >= LOG_RETENTION_PERIOD_MONTHS) {
                LogUtil.i(TAG, "cleanseRecord, remove event: $updateRecord")
                configDumpTable.remove(it)
            }
        }
    }

    fun getAllRecords(): SortedMap<UpdateRecord, List<Map<String, List<String>>>> {
        val allLogs = mutableMapOf<UpdateRecord, List<Map<String, List<String>>>>()
        configDumpTable.keys()?.forEach {
            val updateRecord = ParseUtil.parseJsonFromString(it, UPDATE_RECORD_TYPE) as? UpdateRecord
            if (updateRecord == null) {
                LogUtil.i(TAG, "getAllRecords, containing abnormal null event after parsing.")
                return@forEach
            }
            val eventRecords = configDumpTable.getStringSet(it, setOf()) ?: setOf()
            val eventRecordList = mutableListOf<Map<String, List<String>>>()
            eventRecords.forEach { record ->
                val unitDiffMap = ParseUtil.parseJsonFromString(record, DIFF_MAP_TYPE) as? Map<String, List<String>> ?: mapOf()
                eventRecordList.add(unitDiffMap)
            }
            allLogs[updateRecord] = eventRecordList
        }
        // timeStamp is compared as text, which matches numeric order only while the timestamps
        // have the same number of digits.
        return allLogs.toSortedMap { p1, p2 ->
            p1.timeStamp.compareTo(p2.timeStamp)
        }
    }

    fun recordConfigsDiff(preUpdateConfig: Set<UnitConfig>, postUpdateConfigs: Set<UnitConfig>, record: UpdateRecord) {
        val oldConfigCache = preUpdateConfig.associateBy { it.unitId }
        var realChangedUnitCount = 0
        // Units present only before or only after the update are not logged, since a diff needs
        // both sides.
        postUpdateConfigs.forEach { unitConfigAfterUpdate ->
            oldConfigCache[unitConfigAfterUpdate.unitId]?.let { unitConfigBeforeUpdate ->
                val diffMap = unitConfigAfterUpdate.diff(unitConfigBeforeUpdate)
                if (diffMap.isEmpty()) {
                    return@let
                }
                val filteredDiffMap = toFormatDiffCache(diffMap, unitConfigBeforeUpdate, unitConfigAfterUpdate)
                // The event key is the record's JSON, so every unit changed by one update lands in
                // the same stored set.
                updateRecordInStorage(ParseUtil.toJsonString(record), ParseUtil.toJsonString(filteredDiffMap))
                realChangedUnitCount++
            }
        }
        LogUtil.i(TAG, "recordConfigsDiff, recorded $realChangedUnitCount change log.")
    }

    private const val CONFIG_DUMP_TABLE = "config_dump"
    private const val TAG = "ConfigChangeLogRecorder"
    private const val LOG_RETENTION_PERIOD_MONTHS = 3
}
