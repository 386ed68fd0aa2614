/*
 * Holds silent download back in game mode, but only when the update config's gameModeDisable is
 * set. The check reads the GAME_MODE event from the factor event map. On failure the handler
 * schedules a Wi-Fi retry from gameRetryDelay and reports result code 12.
 */
package com.oplus.rensalia.download.strategy.handler.silence

import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.GameEvent
import tracking.TrackDataSink
import org.koin.core.component.inject

internal class GameConditionHandler : DownloadConditionHandler() {
    companion object {
        private const val TAG = "GameConditionHandler"
    }

    private val callback: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        val uc = downloadContext.updateConfig ?: return true
        // With the setting off, game state is ignored; a null config or an absent event also
        // passes.
        if (!uc.gameModeDisable) {
            return true
        }
        val gameEvent = downloadContext.factorEventMap[EventId.GAME_MODE] as? GameEvent ?: return true
        if (gameEvent.mode) {
            LogUtil.info(TAG, "checkGameAvailable fail!")
            return false
        }
        return true
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.info(TAG, "autoDownloadFile game unavailable!")
        // A null config or delay falls back to 60 minutes, so 60 × 60000 = 3,600,000 ms; a
        // gameRetryDelay of 5 gives 300,000 ms.
        val uc = downloadContext.updateConfig
        // retry delay is configured in minutes
        downloadContext.scheduleWifiRetry(
            (uc?.gameRetryDelay ?: 60) * 60000L
        )
        AutoDownloadResultCollector.trackAutoDownloadResult(
            12,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            callback
        )
    }

}
