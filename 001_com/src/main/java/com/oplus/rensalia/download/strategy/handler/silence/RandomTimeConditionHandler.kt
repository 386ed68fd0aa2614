/*
 * Treats the already_set_auto_download_job flag in the update store's common storage as proof that
 * a random start time was chosen; a missing flag reads as false. On failure the handler picks a
 * uniformly random delay under one day, logs it in hours, schedules a Wi-Fi retry and reports
 * result code 11.
 */
package com.oplus.rensalia.download.strategy.handler.silence

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import tracking.TrackDataSink
import kotlin.random.Random
import org.koin.core.component.inject

internal class RandomTimeConditionHandler : DownloadConditionHandler() {

    companion object {
        private const val TAG = "RandomTimeConditionHandler"
    }

    private val callback: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        val autoDownloadStore = downloadContext.updateStore
        return autoDownloadStore.getCommonRW().getBoolean(
            "already_set_auto_download_job", false
        )
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.info(
            TAG, "handCheckFailure,auto download not random,reschedule"
        )
        // reschedule at a random time within the next day
        val delay =
            Random.nextLong(0L, 86400000L)
        // nextLong excludes its upper bound, so the delay lies in [0, 86,400,000) ms; dividing by
        // 3,600,000 turns it into hours, so 5,400,000 ms logs 1.5 hour.
        LogUtil.info(TAG, "handCheckFailure:delay " + delay * 1.0 / 3600000L + " hour")
        downloadContext.scheduleWifiRetry(delay)

        AutoDownloadResultCollector.trackAutoDownloadResult(
            11,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            callback
        )
    }
}
