/*
 * Requires a validated Wi-Fi connection, checked through NetworkUtil. The reaction to failure is
 * not fixed here: the constructor takes an extension lambda on DownloadContext that onUnsatisfied
 * runs first, so each owner decides its own retry, and result code 8 is reported afterwards.
 */
package com.oplus.rensalia.download.strategy.handler.common

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import tracking.TrackDataSink
import org.koin.core.component.inject

/**
 * 静默下载时，是否wifi全通
 */
internal class WifiValidConditionHandler(private val handleFailure: DownloadContext.() -> Unit) :
    DownloadConditionHandler() {

    private val callback: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        return NetworkUtil.isWifiValidated(downloadContext.context)
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        // This runs before the report, so retryTime is read after whatever the lambda did to the
        // context.
        downloadContext.handleFailure()
        AutoDownloadResultCollector.trackAutoDownloadResult(
            8,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            callback
        )
    }
}
