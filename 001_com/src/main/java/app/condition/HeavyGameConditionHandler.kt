/*
 * Fails a heavy download while game mode is on, but only when the config sets gameModeDisable.
 * With no config, the flag off or no game event, it passes. On failure it reschedules with
 * gameRetryDelay rather than retryDelayMinute, and its default is 60 minutes, so a null config
 * waits 3,600,000 ms.
 */
package app.condition

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.GameEvent

/**
 * 游戏条件判断器
 */
class HeavyGameConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        var ret = true
        val heavyUnitsConfig = downloadContext.heavyUpdateConfig
        if (heavyUnitsConfig != null && heavyUnitsConfig.gameModeDisable) {
            val gameEvent = downloadContext.factorEventMap[EventId.GAME_MODE] as? GameEvent
            // A GameEvent whose mode is false, or an event of another type under this key, lets
            // the check pass.
            if (gameEvent != null && gameEvent.mode) {
                LogUtil.warn(TAG, "checkGameAvailable fail!")
                ret = false
            }
        }
        return ret
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.warn(TAG, "handCheckFailure game unavailable!")
        downloadContext.scheduleDownload(
            (downloadContext.heavyUpdateConfig?.gameRetryDelay
                ?: DEFAULT_GAME_RETRY_DELAY_MINUTE) * MINUTE_MILLIS
        )
    }

    companion object {
        private const val TAG = "HeavyGameConditionHandler"
        private const val DEFAULT_GAME_RETRY_DELAY_MINUTE = 60
        private const val MINUTE_MILLIS = 60_000L
    }
}
