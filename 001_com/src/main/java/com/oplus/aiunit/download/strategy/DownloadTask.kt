/*
 * Runs one automatic download for an update event. It may first dispatch a FreezeEvent to the
 * scheduler. It then builds a silent DownloadRequest for the event's scene with an
 * AutoDownloadListener and passes it to aiDownloadManager.initialize, along with this app's own
 * package and version code.
 */
package com.oplus.aiunit.download.strategy

import android.os.Bundle
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.download.strategy.UnitDownLoadManager
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import dratelin.event.FreezeEvent
import dratelin.event.UpdateEvent
import app.download.request.DownloadRequest

internal class DownloadTask(
    private val time: Long,
    private val manager: UnitDownLoadManager,
    private val event: UpdateEvent,
    private val downloadContext: DownloadContext,
    private val extras: Bundle,
) : Runnable {

    override fun run() {
        // The FreezeEvent is dispatched only when time is positive; zero or a negative value skips
        // it.
        if (time > 0) {
            manager.drateLinScheduler.dispatchEvent(
                FreezeEvent("ai_update", 1, false, false)
            )
        }
        // The retry delay is configured in minutes and defaults to 5 when no config exists. It is
        // converted to milliseconds: 5 gives 300000.
        val delayMinutes: Int = CommonUnitStore.getUpdateConfig(manager.context)?.unitFileRetryDelay ?: 5
        val listener = AutoDownloadListener(delayMinutes * 60 * 1000L, manager, downloadContext, event)
        val downloadRequest = DownloadRequest(
            event.sceneName, event.sceneName, silence = true, extras = extras, listener = listener
        )
        // eventType carries the name of the event id, not the scene name.
        downloadRequest.eventType = event.eventId.name
        val clientInfo = ClientInfo(
            manager.context.packageName,
            Utils.getVersionCode(manager.context, manager.context.packageName),
            0, "")
        manager.aiDownloadManager.initialize(manager.context, event.sceneName,
            downloadRequest, clientInfo)
    }
}
