/*
 * Allows a heavy download only while the device temperature from the latest TemperatureEvent stays
 * strictly below the config's maxTemperature. On failure it reschedules after retryDelayMinute
 * minutes, with a default of 15.
 */
package app.condition

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.TemperatureEvent

/**
 * 设备温度是否适宜做重模型下载
 */
class HeavyTemperatureConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        var ret = true
        val heavyUnitsConfig = downloadContext.heavyUpdateConfig
        // Without a config no limit applies and the check passes.
        if (heavyUnitsConfig != null) {
            val temperatureEvent =
                downloadContext.factorEventMap[EventId.TEMPERATURE] as? TemperatureEvent
            // A missing event becomes 0f, which skips the check and passes, and a maxTemperature
            // below 1f does the same.
            val currentTemperature = temperatureEvent?.currentTemperature ?: 0f
            if (currentTemperature == 0f || heavyUnitsConfig.maxTemperature < 1f) {
                return ret
            }
            LogUtil.i(
                TAG,
                "checkTemperatureAvailable ${heavyUnitsConfig.maxTemperature} with cur $currentTemperature",
            )
            // The comparison is strict: with maxTemperature 42, a reading of 41.9 passes while
            // 42.0 fails.
            ret = heavyUnitsConfig.maxTemperature > currentTemperature
        }
        return ret
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.warn(TAG, "handCheckFailure temperature unavailable!")
        downloadContext.scheduleDownload(
            (downloadContext.heavyUpdateConfig?.retryDelayMinute
                ?: DEFAULT_RETRY_DELAY_MINUTE) * MINUTE_MILLIS
        )
    }

    companion object {
        private const val TAG = "HeavyTemperatureConditionHandler"
        private const val DEFAULT_RETRY_DELAY_MINUTE = 15
        private const val MINUTE_MILLIS = 60_000L
    }
}
