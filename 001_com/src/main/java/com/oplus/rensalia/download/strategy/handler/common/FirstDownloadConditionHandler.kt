/*
 * Holds back the first automatic download based on device temperature. Until an auto download has
 * succeeded once, the current temperature must not exceed the thermal limit from the config's
 * first-download limit; after that first success the check always passes. When the device is too
 * hot, it passes a FirstDownloadChecker built from the same config to scheduleProperJob and fails.
 * onUnsatisfied only reports result code 3 and schedules nothing itself.
 */
package com.oplus.rensalia.download.strategy.handler.common

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.store.FirstDownloadLimit
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.download.strategy.nearx.FirstDownloadChecker
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.TemperatureEvent
import org.koin.core.component.inject
import tracking.TrackDataSink

class FirstDownloadConditionHandler : DownloadConditionHandler() {

    private val downloadReporter: TrackDataSink by inject()

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.i(TAG, "handCheckFailure")
        with(downloadContext) {
            AutoDownloadResultCollector.trackAutoDownloadResult(
                3,
                retryTime,
                AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
                downloadReporter
            )
        }
    }

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        with(downloadContext) {
            if (!updateStore.isAutoDownloadSuccessOnce()) {
                val temperatureEvent =
                    factorEventMap[EventId.TEMPERATURE] as? TemperatureEvent
                // A missing entry, or one that is not a TemperatureEvent, reads as 0.0, which
                // passes against any non-negative limit.
                val deviceTemperature = temperatureEvent?.currentTemperature ?: 0.0f
                val config = updateConfig
                val checker = FirstDownloadChecker(config)
                // With no config, a default FirstDownloadLimit supplies the thermal limit.
                val limit = config?.firstDownloadLimit ?: FirstDownloadLimit()
                val thermalLimit = limit.thermalLimit
                LogUtil.i(
                    "FirstRunningChecker",
                    "checkJobRunningAvailable currentThermal:$deviceTemperature,limitThermal:$thermalLimit"
                )
                // A reading equal to the limit counts as meeting it: with a limit of 40.0, a
                // reading of 40.0 passes and 40.5 fails.
                val meet = deviceTemperature <= thermalLimit
                if (!meet) {
                    LogUtil.i(TAG, "autoDownloadFile first download condition unavailable!")
                    FirstDownloadChecker.scheduleProperJob(checker)
                    return false
                }
            } else {
                LogUtil.i(TAG, "first download already done")
            }
        }
        return true
    }

    companion object {
        private const val TAG = "FirstDownloadConditionHandler"
    }
}
