/*
 * Checks the user's Wi-Fi auto-download switch through SwitchCompat. When the switch is off, the
 * failure path logs and reports result code 2 to the tracking sink but, unlike the setup and app
 * handlers, schedules no retry.
 */
package com.oplus.rensalia.download.strategy.handler.common

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import tracking.TrackDataSink
import org.koin.core.component.inject

/**
 * wifi自动下载开关检查
 */
internal class WifiAutoDownloadConditionHandler : DownloadConditionHandler() {

    companion object {
        private const val TAG = "WifiAutoDownloadConditionHandler"
    }

    /**
     * Koin resolves this lazily, the first time onUnsatisfied reports a result.
     */
    private val callback: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        return SwitchCompat.isAutoDownloadEnabled(downloadContext.context)
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.info(TAG, "autoDownloadFile switch close!")
        AutoDownloadResultCollector.trackAutoDownloadResult(
            2,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            callback
        )
    }

}
