/*
 * Keeps the diff-check state under fixed keys in the "common" OKVRW handle, which is obtained
 * lazily on first use. That state is the per-interval counters, the last fetch time, the last
 * response code, the retry deadline and interval, and the config retry count. Nothing is cached in
 * fields: each property reads the handle on every access with a default of 0. Int values are
 * written through checkKey and Long values through putLong.
 */
package com.oplus.rensalia.update.acdp.diff

import com.oplus.okvrw.OKVRW

/**
 * stores check time and update num
 */
class DiffCheckStateStore {

    companion object {
        private const val KEY_BUSINESS_CHECK_UPDATE_NUM = "business_check_update_num"
        private const val KEY_AUTO_CHECK_UPDATE_NUM = "auto_check_update_num"
        private const val KEY_LAST_CHECK_DIFF_TIME = "last_check_diff_time"
        private const val KEY_LAST_DIFF_RESPONSE_CODE = "last_diff_response_code"
        private const val KEY_CONFIG_UPDATE_RETRY_COUNT = "config_update_retry_count"
        private const val KEY_RETRY_AFTER_TIME = "retry_after_time"
        private const val KEY_DIFF_RETRY_INTERVAL = "diff_retry_interval"
    }

    private val commonRW by lazy {
        OKVRW.getRW("common")
    }

    val businessCheckNum: Int
        get() {
            return commonRW.getInt(KEY_BUSINESS_CHECK_UPDATE_NUM, 0)
        }

    fun updateBusinessCheckNum(num: Int) {
        commonRW.checkKey(num, KEY_BUSINESS_CHECK_UPDATE_NUM)
    }

    val autoCheckNum: Int
        get() {
            return commonRW.getInt(KEY_AUTO_CHECK_UPDATE_NUM, 0)
        }

    fun updateAutoCheckNum(num: Int) {
        commonRW.checkKey(num, KEY_AUTO_CHECK_UPDATE_NUM)
    }

    val lastCheckDiffTime: Long
        get() {
            // A default of 0 means no fetch has been recorded, so elapsed time equals the current
            // epoch time, far larger than any practical interval.
            return commonRW.getLong(KEY_LAST_CHECK_DIFF_TIME, 0)
        }

    /**
     * Stamps wall-clock time, so changing the device time shifts every interval computed from it.
     */
    fun updateCheckDiffTime() {
        commonRW.putLong(KEY_LAST_CHECK_DIFF_TIME,
            System.currentTimeMillis())
    }

    val diffResponseCode: Int
        get() {
            return commonRW.getInt(KEY_LAST_DIFF_RESPONSE_CODE, 0)
        }

    fun updateDiffResponseCode(resultCode: Int) {
        commonRW.checkKey(resultCode, KEY_LAST_DIFF_RESPONSE_CODE)
    }

    val retryAfterTime: Long
        get() {
            return commonRW.getLong(KEY_RETRY_AFTER_TIME, 0)
        }

    fun updateRetryAfterTime(retryAfterTimeMills: Long) {
        commonRW.putLong(KEY_RETRY_AFTER_TIME, retryAfterTimeMills)
    }

    val configUpdateRetryCount: Int
        get() {
            return commonRW.getInt(KEY_CONFIG_UPDATE_RETRY_COUNT, 0)
        }

    fun updateConfigUpdateRetryCount(count: Int) {
        commonRW.checkKey(count, KEY_CONFIG_UPDATE_RETRY_COUNT)
    }

    fun updateDiffRetryInterval(retryInterval: Long) {
        commonRW.putLong(KEY_DIFF_RETRY_INTERVAL, retryInterval)
    }

    fun matchRetryInterval(): Boolean {
        val lastCheckDiffTime = lastCheckDiffTime
        // Uses a strict >: with an interval of 60000 and the last check at T, the result is false
        // at T+60000 and true at T+60001. With no interval stored (0), any positive elapsed time
        // passes.
        val retryInterval = commonRW.getLong(KEY_DIFF_RETRY_INTERVAL, 0)
        return (System.currentTimeMillis() - lastCheckDiffTime) > retryInterval
    }


}
