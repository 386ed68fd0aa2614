/*
 * Blocks an automatic download whenever the download context is flagged heavy and lets it through
 * otherwise, whatever the earlier successes or device events. On failure it reports result code 1,
 * the retry count and the unit success time through the injected sink, and schedules no retry.
 */
package com.oplus.rensalia.download.strategy.handler.common

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import org.koin.core.component.inject
import tracking.TrackDataSink

class RegionChangeConditionHandler : DownloadConditionHandler() {

    private val downloadReporter: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        return !downloadContext.isHeavy
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.i(TAG, "handCheckFailure")
        with(downloadContext) {
            AutoDownloadResultCollector.trackAutoDownloadResult(
                1,
                retryTime,
                AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
                downloadReporter
            )
        }
    }

    companion object {
        private const val TAG = "RegionChangeConditionHandler"
    }
}
