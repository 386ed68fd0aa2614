/*
 * Reports framework-initialisation events after dropping demo and blacklisted callers. It honours
 * an explicit enabled = false and samples at the configured rate, which defaults to 1 so every
 * event passes. Surviving data goes through onTrack, so isReportable and the enabled and ready
 * flags still decide whether anything is sent.
 */
package com.oplus.rensalia.dcs

import android.util.Log
import com.oplus.rensalia.base.thread.TrackThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dcs.DcsTrackManager.Companion.TAG
import com.oplus.rensalia.third.dcs.data.FwInitTrack
import kotlinx.coroutines.launch

internal fun DcsTrackManager.trackFWInit(
    data: FwInitTrack,
) {
    TrackThreadScope.TRACK.launch {
        // The caller filters run before the config is read, so they apply even when the fw init
        // section is absent.
        if (isDemoCaller(data.callPkg)) {
            LogUtil.debug(TAG, "trackFWInit, data is filtered because caller is demo: ${data.callPkg}")
            return@launch
        }
        if (isCallerFilteredByConfig(data.callPkg)) {
            LogUtil.debug(TAG, "trackFWInit, data is filtered by config for caller: ${data.callPkg}")
            return@launch
        }

        // 获取配置对象
        val config = config?.fwInitConfig

        // 检查是否被配置禁用
        if (config?.enabled == false) {
            LogUtil.debug(TAG, "trackFWInit disabled by config")
            return@launch
        }

        // 采样判断：从配置中获取采样率和采样模式
        val sampleRate = config?.sampleRate ?: 1
        val sampleMode = config?.sampleMode ?: 0
        if (shouldSample(sampleRate, sampleMode, "fw_init")) {
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "trackFWInit, data: ${data.getParams()}")
            }
            // 上报事件数据
            onTrack(data)
        } else {
            LogUtil.debug(TAG, "trackFWInit, data is filtered in sampling, rate: $sampleRate")
        }
    }
}
