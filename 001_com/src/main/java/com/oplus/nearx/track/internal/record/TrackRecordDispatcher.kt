/*
 * Holds one appId's recording state: the DAO that stores events, a remote-config view, two
 * single-thread executors and a DCC log writer that starts empty. Each executor runs its tasks one
 * at a time, in the order they were submitted, on a thread that its factory names after appId.
 * TrackRunnable reads the DAO and appId, creates dccLogWriter the first time it needs one and
 * calls reportBalanceEvent after a successful insert.
 */
package com.oplus.nearx.track.internal.record

import com.oplus.nearx.track.internal.balance.BalanceEvent
import com.oplus.nearx.track.internal.balance.BalanceEventTask
import com.oplus.nearx.track.internal.balance.TrackBalanceManager
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.remoteconfig.ConfigSnapshot
import com.oplus.nearx.track.internal.remoteconfig.RemoteAppConfigManager

import app.cache.TrackEventDao
import event.TrackEventEntity
import dcc.DccLogWriter

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TrackRecordDispatcher(
    val appId: Long,
    val trackEventDao: TrackEventDao,
    remoteConfigManager: RemoteAppConfigManager
) {

    val remoteConfig: ConfigSnapshot = remoteConfigManager

    val timingExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(TrackTimingThreadFactory(this))

    val realTimeExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(TrackRealTimeThreadFactory(this))

    var dccLogWriter : DccLogWriter ?= null

    /**
     * When remote config is enabled, this takes a pooled BalanceEvent, fills it with the upload
     * type and each entity's eventTime in list order, and hands it to the app's balance manager
     * executor. When config is disabled it does nothing.
     */
    fun reportBalanceEvent(list: List<TrackEventEntity>, uploadType: Int) {
        if (remoteConfig.isEnabled) {
            val event = BalanceEvent.EventPool.obtain()
            event.uploadType = uploadType
            val timestamps = ArrayList<Long>()
            list.forEach {
                timestamps.add(it.eventTime)
            }
            event.realtimeTimestamps = timestamps
            val balanceManager: TrackBalanceManager = ContextManager.getTrackApi(appId).getBalanceManager()
            balanceManager.executor.execute(BalanceEventTask(balanceManager, event))
        }
    }

}
