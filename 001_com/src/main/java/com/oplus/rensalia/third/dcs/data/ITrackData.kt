/*
 * Contract for all track records: a required event name plus reportability, category and string
 * parameters that default to true, ai_settings and empty; the companion shares one Gson and a
 * sampling check driven by the heavy units update config.
 */
package com.oplus.rensalia.third.dcs.data

import com.google.gson.Gson
import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.configuration.data.HeavyUnitsUpdateConfig
import kotlin.random.Random

interface ITrackData {
    companion object {
        val GSON = Gson()
        /**
         * Loaded on first access and cached afterwards, so isSamplingHit keeps using that first
         * config.
         */
        val heavyUnitsUpdateConfig =
            lazy {
                ConfigLoaderUtils.getNewestConfig(
                    "heavy_units_update_config",
                    HeavyUnitsUpdateConfig::class.java
                )
            }

        /**
         * 根据配置的采样规则判断是否命中采样
         * 即配置samplingVersion：当前手机版本命中采样版本规则时，以1%的概率命中采样，否则全量上报
         */
        fun isSamplingHit(): Boolean {
            var hit: Boolean = true
            // With no config or no samplingVersion, hit stays true and the event is kept.
            heavyUnitsUpdateConfig.value?.apply {
                samplingVersion?.let {
                    if (it.contains(ApiVersionUtils.oplusVersion)) {
                        hit = Random.nextInt(0, 100) == 0
                    }
                }
            }
            return hit
        }
    }

    fun isReportable(): Boolean {
        return true
    }

    fun getEventName(): String

    fun getCategory(): String {
        return "ai_settings"
    }

    fun getParams(): Map<String, String> {
        return emptyMap()
    }
}
