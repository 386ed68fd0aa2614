/*
 * Manages the track database for one appId. It names and opens one database holding five track
 * event tables and three balance tables, then exposes a lazily built dao for each group. The
 * database opens as soon as an instance is constructed, so AppContextProvider.context must be set
 * first. With multiProcess on, both daos share that database. Otherwise they get only the context
 * and appId.
 */
package com.oplus.nearx.track.internal.storage.db

import com.google.common.math.e
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.a_2
import com.heytap.nearx.cloudconfig.util.LogUtils
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDao
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDaoImpl
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDaoProviderImpl
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.ProcessUtil
import app.cache.TrackEventDao
import app.cache.TrackEventDaoImpl
import app.cache.TrackEventDaoProviderImpl
import java.io.File

/**
 * @Description 数据库管理
 */
internal class TrackDbManager(private val appId: Long) {

    /**
     * Read once at construction. Later changes to AppContextProvider.multiProcess do not affect
     * this instance.
     */
    private val multiProcess = AppContextProvider.multiProcess

    /**
     * @Description 数据库名称
     */
    private val dbNameLazy = lazy {
        LogUtils.d(TAG, "dbName: ${ProcessUtil.isMainProcess2()}, $multiProcess")
        // With base name "p_track_sqlite" and appId 100, the main process or a single-process
        // setup gets "p_track_sqlite_100". A secondary process named "sync" with multiProcess on
        // gets "p_track_sqlite_sync_100".
        if (ProcessUtil.isMainProcess2() || !multiProcess) "${baseDbName}_$appId" else "${baseDbName}_${ProcessUtil.getSimpleProcessName()}_$appId"
    }

    /**
     * @Description 数据库
     */
    private val database =
        TapDatabase(
            AppContextProvider.context, a_2(dbNameLazy.value, 5, entityClasses, TrackDowngradeCallback())
        ).apply {
            LogUtil.logger.d(TAG, "tapDatabase create in threadId=${Thread.currentThread().id}", null)
            // Runs during construction, before either dao can be created.
            b.setWriteAheadLoggingEnabled(false)
        }

    /**
     * Resolves the path for the same name the database was opened with. Only the multi-process
     * track event dao receives it.
     */
    private val databaseFile: File = AppContextProvider.context.getDatabasePath(dbNameLazy.value)

    private val trackDataDaoLazy = lazy<TrackEventDao> {
        LogUtil.logger.d(
            TAG,
            "appId=$appId,  trackDataDao isMainProcess=${ProcessUtil.isMainProcess2()}",
            null
        )
        // Chosen on first access and then fixed for this instance.
        if (multiProcess) {
            TrackEventDaoImpl(appId, database, databaseFile)
        } else {
            TrackEventDaoProviderImpl(AppContextProvider.context, appId)
        }
    }

    private val balanceDataDaoLazy = lazy<BalanceEventDao> {
        LogUtil.logger.d(
            TAG,
            "appId=$appId, balanceDataDao isMainProcess=${ProcessUtil.isMainProcess2()}",
            null
        )
        // The balance dao follows the same multiProcess rule as the track dao, so both always use
        // the same access path.
        if (multiProcess) {
            BalanceEventDaoImpl(appId, database)
        } else {
            BalanceEventDaoProviderImpl(AppContextProvider.context, appId)
        }
    }

    internal val balanceDataDao: BalanceEventDao
        get() = balanceDataDaoLazy.value

    internal val trackDataDao: TrackEventDao
        get() = trackDataDaoLazy.value

    /**
     * 数据库降级时打印日志
     */
    inner class TrackDowngradeCallback : e() {
        override fun k(oldVersion: Int, newVersion: Int) {
            // Only logs the two version numbers it is given.
            LogUtil.logger.d(TAG, "downgrade database from version $oldVersion to $newVersion", null)
        }
    }

    companion object {

        private const val TAG = "TrackDbManager"

        /**
         * @Description 数据库名称
         */
        val baseDbName = "${AppContextProvider.dbPrefix}${"track_sqlite"}"

        /**
         * @Description 表实体类
         */
        private val entityClasses: Array<Class<*>> = arrayOf(
            TrackEventAllNet::class.java,
            TrackEventWifi::class.java,
            TrackEventRealTime::class.java,
            TrackEventHashWifi::class.java,
            TrackEventHashAllNet::class.java,
            BalanceCompleteness::class.java,
            BalanceRealtimeCompleteness::class.java,
            BalanceHashCompleteness::class.java
        )
    }
}
