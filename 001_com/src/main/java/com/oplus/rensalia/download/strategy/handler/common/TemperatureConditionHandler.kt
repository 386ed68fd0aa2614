/*
 * Lets an automatic download go ahead based on device temperature, once an auto download has
 * succeeded at least once. The limit is the max temperature from the update config fetched through
 * CommonUnitStore, not the context's updateConfig. That limit is relaxed when the injected
 * SystemStateProvider reports a sleep state. A failed check schedules a Wi-Fi retry after the
 * default delay and reports result code 6.
 */
package com.oplus.rensalia.download.strategy.handler.common

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.TemperatureEvent
import org.koin.core.component.inject
import tracking.TrackDataSink

class TemperatureConditionHandler : DownloadConditionHandler() {

    private val downloadReporter: TrackDataSink by inject()

    private val thermalProvider: SystemStateProvider by inject()

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.i(TAG, "autoDownloadFile temperature unavailable!")
        downloadContext.scheduleWifiRetry(downloadContext.defaultDelay)
        with(downloadContext) {
            AutoDownloadResultCollector.trackAutoDownloadResult(
                6,
                retryTime,
                AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
                downloadReporter
            )
        }
    }

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        with(downloadContext) {
            if (!updateStore.isAutoDownloadSuccessOnce()) {
                return true
            }
            // Each missing input, this config and the temperature event below, makes the check
            // pass instead of blocking.
            val config = CommonUnitStore.getUpdateConfig(context) ?: return true
            val temperatureEvent =
                factorEventMap[EventId.TEMPERATURE] as? TemperatureEvent
            val temperature = temperatureEvent?.currentTemperature ?: return true
            // A zero reading or a max temperature below 1 also passes, so neither one can block
            // the download.
            if (temperature == 0f || config.maxTemperature < 1f) {
                return true
            }
            val state = thermalProvider.getSleepState()
            // The limit is raised by 3 while a sleep time is recorded
            val thresholdTemperature = if ((state?.state ?: 0L) != 0L) {
                config.maxTemperature + 3
            } else {
                config.maxTemperature
            }
            LogUtil.i(
                TAG,
                "checkTemperatureAvailable $thresholdTemperature with cur $temperature"
            )
            // Only a reading strictly below the threshold passes: with a max of 45 and a non-zero
            // sleep state the threshold is 48, so 47.9 passes and 48.0 fails.
            return thresholdTemperature > temperature
        }
    }

    companion object {
        private const val TAG = "TemperatureConditionHandler"
    }
}
