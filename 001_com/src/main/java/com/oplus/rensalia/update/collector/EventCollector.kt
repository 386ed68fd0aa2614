/*
 * Records screen, charging and WiFi states from events as timeline strings in the DailyData store,
 * one key per kind. saveEvent maps each supported event to a state number and passes it to
 * saveIfChanged. saveIfChanged reads the last stored state through getLastState and appends
 * through appendRecord only when the state differs. Each append reads and rewrites the whole
 * string for that key.
 */
package com.oplus.rensalia.update.collector

import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.data.event.NetworkType
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import dratelin.event.BatteryEvent
import dratelin.event.NetworkDataEvent
import dratelin.event.ScreenEvent

/**
 * 收集 AIEvent 状态时间线到 DailyData SP
 * 覆盖字段：
 * - screen_timeline: 屏幕状态 (ts, state)
 * - charging_timeline: 充电状态 (ts, state)
 * - wifi_timeline: WiFi 连接状态 (ts, connected)
 *
 * 存储格式: ts_state|ts_state|ts_state (如 41431122_1|41431123_0|41431124_1)
 */
object EventCollector {
    private const val TAG = "EventCollector"
    private const val SP_NAME = "DailyData"

    private const val RECORD_SEP = "|"
    private const val PAIR_SEP = "_"

    private const val KEY_SCREEN = "screen_timeline"
    private const val KEY_CHARGING = "charging_timeline"
    private const val KEY_WIFI = "wifi_timeline"

    /**
     * The store is opened on first use rather than when the object loads.
     */
    private val store: KeyValueStore by lazy {
        OKVRW.getRW(SP_NAME)
    }

    private fun appendRecord(key: String, ts: Long, state: Int) {
        val old = store.getString(key, "").orEmpty()
        val record = "$ts$PAIR_SEP$state"
        // Only the first record has no leading separator.
        val new = if (old.isEmpty()) record else "$old$RECORD_SEP$record"
        store.putString(key, new)
        LogUtil.debug(TAG, "appendRecord key=$key, ts=$ts, state=$state")
    }

    private fun getLastState(key: String): Int? {
        val old = store.getString(key, "").orEmpty()
        if (old.isEmpty()) return null

        // With no separator the whole string is taken, so a single record still parses.
        val lastRecord = old.substringAfterLast(RECORD_SEP)
        val parts = lastRecord.split(PAIR_SEP)
        // A malformed last record yields null, which makes the next state be appended.
        if (parts.size != 2) return null
        return parts[1].toIntOrNull()
    }

    private fun saveIfChanged(key: String, ts: Long, state: Int): Boolean {
        val last = getLastState(key)
        if (last == null || last != state) {
            appendRecord(key, ts, state)
            return true
        }
        return false
    }

    /**
     * 保存事件（自动过滤连续相同状态）
     * 仅保存以下事件类型：
     * - ScreenEvent: 屏幕状态
     * - BatteryEvent: 充电状态
     * - NetworkDataEvent: WiFi 连接状态
     *
     * @param event 要保存的事件
     */
    fun saveEvent(event: AIEvent) {
        val saved = when (event) {
            is ScreenEvent -> saveIfChanged(KEY_SCREEN, event.timestamp, event.state)
            is BatteryEvent -> saveIfChanged(KEY_CHARGING, event.timestamp, if (event.isCharging) 1 else 0)
            is NetworkDataEvent -> {
                // WiFi counts as connected whenever WIFI is among the network types, whatever
                // other types are listed.
                val wifiConnected = if (event.networkTypes.contains(NetworkType.WIFI)) 1 else 0
                saveIfChanged(KEY_WIFI, event.timestamp, wifiConnected)
            }
            else -> false
        }
        if (saved) {
            LogUtil.debug(TAG, "saveEvent: ${event.eventId}")
        }
    }
}
