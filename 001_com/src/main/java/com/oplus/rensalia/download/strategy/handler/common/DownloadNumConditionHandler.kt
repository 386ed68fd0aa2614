/*
 * Lets an automatic download go ahead only while the update store still allows another auto
 * download for this context. When it does not, only an init or privacy event is let through. A
 * failed check reports result code 4, the retry count and the unit success time, and schedules no
 * retry.
 */
package com.oplus.rensalia.download.strategy.handler.common

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import org.koin.core.component.inject
import tracking.TrackDataSink

class DownloadNumConditionHandler : DownloadConditionHandler() {

    private val downloadReporter: TrackDataSink by inject()

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.d(TAG, "handCheckFailure")
        with(downloadContext) {
            AutoDownloadResultCollector.trackAutoDownloadResult(
                4,
                retryTime,
                AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
                downloadReporter
            )
        }
    }

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        return with(downloadContext) {
            if (!updateStore.isAutoDownloadNumAllow(context)) {
                LogUtil.i(TAG, "check download num failed")
                // The labeled return leaves isSatisfied straight from inside the with block, so
                // the trailing true is reached only when the count check allows the download.
                return@isSatisfied if (event.isInitOrPrivacyEvent()) {
                    LogUtil.i(TAG, "check update event pass, eventID = ${event.eventId}")
                    true
                } else false
            }
            true
        }
    }

    companion object {
        private const val TAG = "DownloadNumConditionHandler"
    }
}
