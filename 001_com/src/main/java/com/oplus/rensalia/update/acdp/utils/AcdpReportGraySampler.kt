/*
 * Decides whether this device is in the report gray sample by hashing its duid modulo a base and
 * comparing the result with a sample rate. A rate for the current model takes precedence over the
 * general rate. The newest acdp_update_config is read on every call, and defaults stand in for any
 * missing part.
 */
package com.oplus.rensalia.update.acdp.utils

import android.content.Context
import android.os.Build
import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.utils.DeviceUtil
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.update.acdp.data.AcdpUpdateConfig
import com.oplus.rensalia.update.acdp.data.ReportGrayConfig

// 按 duid 的哈希取模决定是否命中埋点上报灰度
object AcdpReportGraySampler {
    private const val TAG = "AcdpReportGraySampler"
    private const val ACDP_UPDATE_CONFIG_NAME = "acdp_update_config"
    private const val DEFAULT_MOD_BASE = 100
    private const val DEFAULT_SAMPLE_RATE = 1

    fun isHitGray(context: Context): Boolean {
        val deviceId = DeviceUtil.getDuid(context)
        // Without a duid the device never hits.
        if (deviceId.isEmpty()) {
            LogUtil.warn(TAG, "isHitGray, empty duid")
            return false
        }

        val config = ConfigLoaderUtils.getNewestConfig(ACDP_UPDATE_CONFIG_NAME, AcdpUpdateConfig::class.java)
        val reportGrayConfig = config ?: AcdpUpdateConfig()

        val modeConfig = reportGrayConfig.reportGrayConfig ?: ReportGrayConfig()
        var modBase = modeConfig.modBase
        if (modBase <= 0) modBase = DEFAULT_MOD_BASE
        val modelRate = modeConfig.modelMap?.get(Build.MODEL)
        // The rate is capped at modBase and a negative value becomes 1; with base 100, a rate of
        // 150 becomes 100 and every device hits.
        val sampleRate = (modelRate ?: modeConfig.sampleRate).coerceAtMost(modBase).let {
            if (it >= 0) it else DEFAULT_SAMPLE_RATE
        }

        // mod() keeps the result in 0 until modBase-1 even when hashCode() is negative.
        val mod = deviceId.hashCode().mod(modBase)
        LogUtil.info(TAG, "isHitGray, mod: $mod, modBase: $modBase, sampleRate: $sampleRate, modelRate: $modelRate")
        return mod < sampleRate
    }
}
