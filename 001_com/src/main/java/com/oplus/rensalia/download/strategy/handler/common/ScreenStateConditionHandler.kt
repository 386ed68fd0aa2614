/*
 * Lets an automatic download go ahead based on screen state, but only once an auto download has
 * succeeded at least once; before that the check always passes. On failure it schedules a Wi-Fi
 * retry after the default delay, logs the screen state read again from the event map, and reports
 * result code 5.
 */
package com.oplus.rensalia.download.strategy.handler.common

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.ScreenEvent
import org.koin.core.component.inject
import tracking.TrackDataSink

class ScreenStateConditionHandler : DownloadConditionHandler() {

    private val downloadReporter: TrackDataSink by inject()

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        downloadContext.scheduleWifiRetry(downloadContext.defaultDelay)
        // The state is null when no ScreenEvent is stored under the screen key, and it is then
        // logged as null.
        val screenState = (downloadContext.factorEventMap[EventId.SCREEN] as? ScreenEvent)?.state
        LogUtil.i(TAG, "handCheckFailure, screen state = $screenState")
        with(downloadContext) {
            AutoDownloadResultCollector.trackAutoDownloadResult(
                5,
                retryTime,
                AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
                downloadReporter
            )
        }
    }

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        with(downloadContext) {
            if (updateStore.isAutoDownloadSuccessOnce()) {
                // A missing event gives a null state, which is not equal to 0 and so blocks the
                // download.
                val screenState = (factorEventMap[EventId.SCREEN] as? ScreenEvent)?.state
                LogUtil.i(TAG, "checkCondition, screen state = $screenState")
                // Only a known screen state of 0 lets the download go on
                return screenState == 0
            }
            return true
        }
    }

    companion object {
        private const val TAG = "ScreenStateConditionHandler"
    }
}
