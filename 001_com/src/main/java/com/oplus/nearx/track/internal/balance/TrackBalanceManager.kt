/*
 * Holds the per-app balance state shared by the event and upload tasks. This includes the DAO, the
 * config seen as a ConfigSnapshot, and a single-thread executor whose submitted tasks run one at a
 * time. lastUploadTime stays 0 until it is loaded from shared preferences or set after a
 * successful upload.
 */
package com.oplus.nearx.track.internal.balance

import com.oplus.nearx.track.internal.remoteconfig.ConfigSnapshot
import com.oplus.nearx.track.internal.remoteconfig.RemoteAppConfigManager
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDao
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * @Description TrackBaLanceManager
 */
class TrackBalanceManager(val appId: Long,
                          val balanceEventDao: BalanceEventDao,
                          remoteConfigManager: RemoteAppConfigManager) {

    val remoteConfigManager: ConfigSnapshot = remoteConfigManager

    val executor: ExecutorService = Executors.newSingleThreadExecutor(BalanceThreadFactory(this))

    var lastUploadTime = 0L

    companion object {
        const val TAG = "TrackBalanceContext"
        const val BALANCE_LAST_UPLOAD_TIME = "balance_last_upload_time"
        /**
         * Both constants are in milliseconds and are used for minute flooring and the seven-day
         * window.
         */
        const val ONE_MIN = 60000L
        const val ONE_DAY = 86400000L
    }
}
