/*
 * Keeps the automatic download record in the shared "common" key-value store and limits automatic
 * attempts per 24-hour window. refreshUnitsDownloadState writes each outcome and advances the
 * counter and the window start. isAutoDownloadNumAllow reads the same keys to decide whether
 * another attempt may run. The limit comes from maxAutoDownloadOneDay in the update config and is
 * 0 when no config exists.
 */
package com.oplus.aiunit.download.strategy

import android.content.Context
import android.util.Log
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore

object AutoDownloadUnitStore {
    private const val LOG_TAG = "AutoDownloadUnitStore"

    private const val COMMON_RW_NAME = "common"

    // false，成功过为true
    const val KEY_AUTO_DOWNLOAD_SUCCESS_ONCE = "is_auto_download_success_once"

    // 是否已设置自动下载任务
    const val ALREADY_SET_AUTO_DOWNLOAD_JOB = "already_set_auto_download_job"

    // 最新一次下载完成后的结果状态(成功/失败)
    private const val UNITS_DOWNLOAD_STATE = "units_download_state"

    // 最近一次下载结果更新时间
    private const val UNITS_DOWNLOAD_TIME = "units_download_time"

    // 自动下载成功时间
    private const val UNITS_DOWNLOAD_SUCCESS_TIME = "units_download_success_time"

    // 最近一次下载的结果code，成功为0
    private const val UNITS_DOWNLOAD_CODE = "units_download_code"

    // 每日次数统计的起始时间，超过一天后重置次数
    private const val UNITS_DOWNLOAD_TIME_HYSTERESIS = "units_download_time_hysteresis"

    private const val AUTO_DOWNLOAD_RETRY_NUM = "auto_download_retry_num"

    /**
     * The store is opened on first use, so nothing touches it until a method is called.
     */
    private val commonRW = lazy { OKVRW.getRW(COMMON_RW_NAME) }

    fun getCommonRW(): KeyValueStore {
        return commonRW.value
    }

    fun isAutoDownloadSuccessOnce(): Boolean {
        return getCommonRW().getBoolean(KEY_AUTO_DOWNLOAD_SUCCESS_ONCE, false)
    }

    fun getUnitsDownloadSuccessTime(): Long {
        return getCommonRW().getLong(UNITS_DOWNLOAD_SUCCESS_TIME, 0)
    }

    /**
     * Missing keys read as false or 0, which matches the defaults of AutoDownloadState.
     */
    fun getDownloadState(): AutoDownloadState {
        return AutoDownloadState(
            getCommonRW().getBoolean(UNITS_DOWNLOAD_STATE, false),
            getCommonRW().getLong(UNITS_DOWNLOAD_TIME, 0),
            getCommonRW().getLong(UNITS_DOWNLOAD_SUCCESS_TIME, 0),
            getCommonRW().getInt(UNITS_DOWNLOAD_CODE, 0),
            getCommonRW().getLong(UNITS_DOWNLOAD_TIME_HYSTERESIS, 0),
            getCommonRW().getInt(AUTO_DOWNLOAD_RETRY_NUM, 0)
        )
    }

    /**
     * An attempt is allowed in three cases: more than 24 hours (86400000 ms) have passed since the
     * window start, the counter is below the limit, or the last stored code is 100, 117 or 122,
     * whatever the counter says. Example: limit 3, counter 3, window started 10 hours ago, last
     * code 0 gives false.
     */
    fun isAutoDownloadNumAllow(context: Context): Boolean {
        val state = getDownloadState()
        val isIntervalSatisfied = (System.currentTimeMillis() - state.hysteresisTime) > 24 * 60 * 60 * 1000
        if (isIntervalSatisfied) {
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$LOG_TAG", "isAutoDownloadNumAllow:interval satisfied")
            }
            return true
        }

        val lastState = getDownloadState()
        val retryNum: Int = getCommonRW().getInt(AUTO_DOWNLOAD_RETRY_NUM, 0)
        // With no config the limit is 0, so inside the window only the three listed codes allow
        // another attempt.
        val maxRetryNum: Int = CommonUnitStore.getUpdateConfig(context)?.maxAutoDownloadOneDay ?: 0
        if (retryNum < maxRetryNum || lastState.code == 100
            || lastState.code == 117
            || lastState.code == 122) {
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$LOG_TAG", "isAutoDownloadNumAllow:num or state satisfied")
            }
            return true
        }

        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$LOG_TAG", "isAutoDownloadNumAllow:false")
        }
        return false
    }

    /**
     * 下载成功失败都会调用，需要关注时长、次数判重，时长以24小时为一天：
     *  1)更新state、code、time，成功时更新successTime；
     *  2)若num未达max：num自增；若num已达max：超过一天则重置为1，否则自增；
     *  3)若num自增前为0、已达max或此次成功，更新hysteresis
     */
    fun refreshUnitsDownloadState(context: Context, code: Int, success: Boolean) {
        getCommonRW().putBoolean(UNITS_DOWNLOAD_STATE, success)
        getCommonRW().checkKey(code, UNITS_DOWNLOAD_CODE)
        getCommonRW().putLong(UNITS_DOWNLOAD_TIME, System.currentTimeMillis())
        if (success) {
            getCommonRW().putLong(UNITS_DOWNLOAD_SUCCESS_TIME, System.currentTimeMillis())
        }

        // Example with limit 3. A counter of 0 becomes 1 and starts the window. A counter of 1
        // becomes 2 and leaves the window alone unless the download succeeded. At 3, a window
        // older than 24 hours resets the counter to 1; otherwise the counter becomes 4. In both of
        // these cases the window start is stamped again.
        val oldNum = getCommonRW().getInt(AUTO_DOWNLOAD_RETRY_NUM, 0)
        val maxRetryNum: Int = CommonUnitStore.getUpdateConfig(context)?.maxAutoDownloadOneDay ?: 0
        LogUtil.info(LOG_TAG,"refreshUnitsDownloadState $success $code. old = $oldNum, max = $maxRetryNum")
        if (oldNum < maxRetryNum) {
            getCommonRW().checkKey(oldNum + 1, AUTO_DOWNLOAD_RETRY_NUM)
        } else {
            // The window start read here is the one from before this call, because it is stamped
            // again only further down.
            val lastState = getDownloadState()
            val isIntervalSatisfied = (System.currentTimeMillis() - lastState.hysteresisTime) > 24 * 60 * 60 * 1000
            if (isIntervalSatisfied) {
                getCommonRW().checkKey(1, AUTO_DOWNLOAD_RETRY_NUM)
            } else {
                getCommonRW().checkKey(oldNum + 1, AUTO_DOWNLOAD_RETRY_NUM)
            }
        }
        if (oldNum == 0 || oldNum >= maxRetryNum || success) {
            getCommonRW().putLong(UNITS_DOWNLOAD_TIME_HYSTERESIS, System.currentTimeMillis())
        }
    }
}
