/*
 * Persists the full-update timestamp and a force flag in the common key-value store. On first
 * initialization, it back-dates the timestamp by a random amount, spreading first expiries across
 * one interval.
 */
package com.oplus.rensalia.update.acdp.allUpdate

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.okvrw.OKVRW
import scene.PendingSceneUtil

/**
 * 全量更新状态的持久化存储类
 */
class AllUpdateStore {
    companion object {
        private const val TAG = "AllUpdateStore"
        private const val KEY_LAST_ALL_UPDATE_TIME = "last_all_update_time"
        private const val KEY_ALL_UPDATE_FLAG = "all_update_flag"
    }

    /**
     * The common store is opened on first use, not at construction.
     */
    private val commonRW by lazy {
        OKVRW.getRW("common")
    }

    fun getLastAllUpdateTime(): Long {
        return commonRW.getLong(KEY_LAST_ALL_UPDATE_TIME, 0L)
    }

    fun setLastAllUpdateTime(time: Long) {
        commonRW.putLong(KEY_LAST_ALL_UPDATE_TIME, time)
    }

    fun isAllUpdateFlagSet(): Boolean {
        return commonRW.getBoolean(KEY_ALL_UPDATE_FLAG, false)
    }

    fun setAllUpdateFlag() {
        commonRW.putBoolean(KEY_ALL_UPDATE_FLAG, true)
        LogUtil.debug(TAG, "setAllUpdateFlag: flag set")
    }

    fun clearAllUpdateFlag() {
        commonRW.putBoolean(KEY_ALL_UPDATE_FLAG, false)
        LogUtil.debug(TAG, "clearAllUpdateFlag: flag cleared")
    }

    /**
     * 确保存储的数据是有效的
     * 如果首次待更新，则对首次更新时间分散
     */
    fun ensureInitialized(intervalHours: Long, enableRandomOffset: Boolean) {
        // Any nonzero stored time, including one written by an earlier run, skips seeding.
        val lastTime = getLastAllUpdateTime()
        if (lastTime != 0L) {
            LogUtil.debug(TAG, "ensureInitialized: already initialized, skip")
            return
        }

        // Left at zero, the timestamp makes the manager treat its next check as a first run.
        if (!enableRandomOffset) {
            LogUtil.debug(TAG, "ensureInitialized: random offset disabled, skip")
            return
        }

        // Example: 24 hours with a random draw of 0.25 gives 21,600,000 ms (6 h). The stored time
        // is then six hours ago, so expiry comes 18 hours later, subject to the night window.
        val randomOffset = (Math.random() * intervalHours * 3600_000).toLong()
        setLastAllUpdateTime(System.currentTimeMillis() - randomOffset)
        LogUtil.info(
            TAG, "ensureInitialized: applied random offset=${PendingSceneUtil.formatDuration(randomOffset)}, " +
                "effective first update in ${PendingSceneUtil.formatDuration(intervalHours * 3600_000 - randomOffset)}"
        )
    }
}
