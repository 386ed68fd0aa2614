/*
 * Blocks silent download while a blacklisted app is in the foreground. isSatisfied compares the
 * latest APP_SWITCH event from the context's factor event map with the update config's blackApps.
 * On failure the handler retries after the context's defaultDelay and reports result code 13.
 */
package com.oplus.rensalia.download.strategy.handler.silence

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.AppSwitchEvent
import tracking.TrackDataSink
import org.koin.core.component.inject

internal class AppConditionHandler : DownloadConditionHandler() {

    companion object {
        private const val TAG = "AppConditionHandler"
    }

    private val callback: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        // A missing config, or an event that is missing or of another type, lets the download
        // proceed rather than block it.
        val uc = downloadContext.updateConfig ?: return true
        val event =
            downloadContext.factorEventMap[EventId.APP_SWITCH] as? AppSwitchEvent ?: return true
        // A null blackApps makes the comparison false, so only a foreground package found in a
        // present list fails; for example, appFront=true with an unlisted package passes.
        if (event.appFront && uc.blackApps?.contains(event.appPackage) == true) {
            LogUtil.debug(TAG, "checkAppAvailable fail " + event.appPackage)
            return false
        }
        return true
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.info(TAG, "autoDownloadFile app unavailable!")
        downloadContext.scheduleWifiRetry(downloadContext.defaultDelay)
        AutoDownloadResultCollector.trackAutoDownloadResult(
            13,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            callback
        )
    }
}
