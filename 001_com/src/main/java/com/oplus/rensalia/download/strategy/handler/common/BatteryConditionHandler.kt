/*
 * Lets an automatic download go ahead based on battery state. Once an auto download has succeeded
 * and both the update config and a battery event are present, the device must be charging and at
 * or above the configured minimum battery percentage; every other case passes. On failure it
 * schedules a Wi-Fi retry after the context's default delay and reports result code 7, the retry
 * count and the unit success time through the injected sink.
 */
package com.oplus.rensalia.download.strategy.handler.common

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.BatteryEvent
import org.koin.core.component.inject
import tracking.TrackDataSink

class BatteryConditionHandler : DownloadConditionHandler() {

    private val downloadReporter: TrackDataSink by inject()

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.i(TAG, "autoDownloadFile battery unavailable!")
        downloadContext.scheduleWifiRetry(downloadContext.defaultDelay)
        AutoDownloadResultCollector.trackAutoDownloadResult(
            7,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            downloadReporter
        )
    }

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        with(downloadContext) {
            // Before the first successful auto download, the battery check is skipped entirely.
            if (updateStore.isAutoDownloadSuccessOnce()) {
                val config = updateConfig
                val eventId = EventId.BATTERY
                val batteryEvent = factorEventMap[eventId] as? BatteryEvent
                // If the config is missing, or the entry is missing or not a BatteryEvent, the
                // check passes instead of blocking.
                if (config != null && batteryEvent != null) {
                    LogUtil.i(
                        TAG,
                        "checkBatteryAvailable ${config.minBattery} with cur ${batteryEvent.batteryPct}, ischarging = ${batteryEvent.isCharging}"
                    )
                    // With minBattery 30, charging at 45 passes, while charging at 29 or
                    // discharging at 90 fails.
                    return batteryEvent.isCharging && batteryEvent.batteryPct >= config.minBattery
                }
            }
            return true
        }
    }

    companion object {
        private const val TAG = "BatteryConditionHandler"
    }
}
