/*
 * Blocks a heavy download while an app listed in the config's blackApps is in the foreground, read
 * from the latest app-switch event in the factor event map. With no config, no such event, a
 * background app or no blacklist, it passes. On failure onUnsatisfied reschedules after
 * retryDelayMinute, or 15 minutes by default, converted to milliseconds.
 */
package app.condition

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.AppSwitchEvent

/**
 * 应用在前台不下重大模型
 */
class HeavyAppConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        var ret = true
        val heavyUnitsConfig = downloadContext.heavyUpdateConfig
        if (heavyUnitsConfig != null) {
            LogUtil.i(TAG, "checkAppAvailable:heavyUnitsConfig=$heavyUnitsConfig")
            val appEvent =
                downloadContext.factorEventMap[EventId.APP_SWITCH] as? AppSwitchEvent
            if (appEvent != null && appEvent.appFront) {
                val blackApps = heavyUnitsConfig.blackApps
                if (blackApps != null && blackApps.contains(appEvent.appPackage)) {
                    LogUtil.warn(TAG, "checkAppAvailable fail ${appEvent.appPackage}")
                    ret = false
                }
            }
        }
        return ret
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.warn(TAG, "handCheckFailure app unavailable!")
        // E.g. a retryDelayMinute of 30 gives 30 × 60,000 = 1,800,000 ms, and a null config falls
        // back to 15, giving 900,000 ms.
        downloadContext.scheduleDownload(
            (downloadContext.heavyUpdateConfig?.retryDelayMinute
                ?: DEFAULT_RETRY_DELAY_MINUTE) * MINUTE_MILLIS
        )
    }

    companion object {
        private const val TAG = "HeavyAppConditionHandler"
        private const val DEFAULT_RETRY_DELAY_MINUTE = 15
        private const val MINUTE_MILLIS = 60_000L
    }
}
