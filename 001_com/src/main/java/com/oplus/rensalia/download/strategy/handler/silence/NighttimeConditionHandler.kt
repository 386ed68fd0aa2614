/*
 * Decides whether a silent download should wait for early morning, and passes at once if the
 * random-time flag is already stored. Otherwise deferral needs three things: an active stored
 * download state, a positive stored time, and a config asking for night priority or weighted
 * random timing. The config's computeDelayIfNeed then decides. Unlike the other handlers, the
 * retry is scheduled inside isSatisfied, so onUnsatisfied only logs and reports result code 9.
 */
package com.oplus.rensalia.download.strategy.handler.silence

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import tracking.TrackDataSink
import org.koin.core.component.inject

internal class NighttimeConditionHandler : DownloadConditionHandler() {

    companion object {
        private const val TAG = "NighttimeConditionHandler"
    }

    private val callback: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        // 已经随机过，就不需要延时下载
        val recondition = RandomTimeConditionHandler()
        // A fresh handler is built only to reuse its flag check; its onUnsatisfied is not called
        // here, so no random reschedule happens.
        if (recondition.isSatisfied(downloadContext)) {
            LogUtil.info(TAG, "computeDelayIfNeed:already random")
            return true
        }

        val autoDownloadStore = downloadContext.updateStore
        val downloadState = autoDownloadStore.getDownloadState()
        val isAutoDownloadFile = downloadState.state
        val sizeLimit = downloadContext.sizeLimit
        if (isAutoDownloadFile && downloadState.time > 0L &&
            (downloadContext.updateConfig?.nightPriority == true ||
                    downloadContext.updateConfig?.randomSettings?.weightRandom == true)
        ) {
            val result = downloadContext.updateConfig?.computeDelayIfNeed(sizeLimit)
            // result pairs a defer flag with a delay in milliseconds; a null config or a false
            // flag lets the download continue.
            if (result?.first == true) {
                LogUtil.warn(
                    TAG, "checkCondition " + sizeLimit + " delay to early morning"
                )
                downloadContext.scheduleWifiRetry(result.second)
                return false
            }
        }
        LogUtil.debug(TAG, "checkCondition " + sizeLimit + " true")
        return true
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.warn(TAG, "handCheckFailure")
        AutoDownloadResultCollector.trackAutoDownloadResult(
            9,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            callback
        )
    }
}
