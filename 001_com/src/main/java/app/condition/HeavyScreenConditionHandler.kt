/*
 * Lets a heavy download run only while the latest ScreenEvent in the factor event map has state 0.
 * With no config, or with needScreenLimit turned off, it passes. Otherwise a failure reschedules
 * after retryDelayMinute minutes, with a default of 15.
 */
package app.condition

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.ScreenEvent

/**
 * 灭屏后才处理
 */
class HeavyScreenConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        var ret = true

        val heavyUnitsConfig = downloadContext.heavyUpdateConfig
        if (heavyUnitsConfig != null) {
            if (!heavyUnitsConfig.needScreenLimit) {
                LogUtil.i(TAG, "checkCondition:screen limit closed")
                return true
            }

            val screenEvent =
                downloadContext.factorEventMap[EventId.SCREEN] as? ScreenEvent
            // A missing event gives null, which is not 0, so without screen data the check fails
            // rather than passes.
            ret = screenEvent?.state == 0
        }
        return ret
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.i(TAG, "handCheckFailure: screen on,reschedule")
        downloadContext.scheduleDownload(
            (downloadContext.heavyUpdateConfig?.retryDelayMinute
                ?: DEFAULT_RETRY_DELAY_MINUTE) * MINUTE_MILLIS
        )
    }

    companion object {
        private const val TAG = "HeavyScreenConditionHandler"
        private const val DEFAULT_RETRY_DELAY_MINUTE = 15
        private const val MINUTE_MILLIS = 60_000L
    }
}
