/*
 * Lazily opens one shared database for the AppConfig and AppIds tables and hands out its dao.
 * Nothing opens until commonDao is first read. That read picks the dao variant, and only the
 * direct variant forces the database and the context. The database name is fixed when the object
 * loads.
 */
package com.oplus.nearx.track.internal.storage.db

import com.google.common.math.e
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.a_2
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.storage.db.common.dao.TrackCommonDao
import com.oplus.nearx.track.internal.storage.db.common.dao.TrackCommonDaoImpl
import com.oplus.nearx.track.internal.storage.db.common.dao.TrackCommonDaoRemoteProxy
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.ProcessUtil

/**
 * @Description common db manager
 */
internal object TrackCommonDbManager {

    /**
     * Read lazily so the object can load before the context is set. The context must be set before
     * commonDao is first read.
     */
    private val contextLazy = lazy { AppContextProvider.context }

    /**
     * @Description 数据库名称
     */
    private val dbName = run {
        // With prefix "p_" and simple process name "push" in a secondary process with multiProcess
        // on, the name is "p_track_sqlite_common_push". In the main process, or with multiProcess
        // off, there is no suffix.
        val appId = AppContextProvider.dbPrefix
        "$appId${"track_sqlite_common"}" + if (!ProcessUtil.isMainProcess2() && AppContextProvider.multiProcess) "_${ProcessUtil.getSimpleProcessName()}"
        else ""
    }

    /**
     * @Description 数据库
     */
    private val commonDatabaseLazy = lazy {
        // Schema version 1, built on whichever thread first needs the direct dao. The log records
        // that thread.
        TapDatabase(
            contextLazy.value, a_2(
                dbName, 1,
                arrayOf(AppConfig::class.java, AppIds::class.java), CommonDowngradeCallback()
            )
        ).apply {
            LogUtil.logger.d(
                "TrackCommonDbManager",
                "tapDatabase create in threadId=${Thread.currentThread().id}",
                null
            )
        }
    }


    private val commonDaoLazy = lazy<TrackCommonDao> {
        // With multiProcess on, each process uses its own database directly. Otherwise calls go
        // through a proxy built from the context, and this object never opens the database.
        if (AppContextProvider.multiProcess)
            TrackCommonDaoImpl(commonDatabaseLazy.value)
        else
            TrackCommonDaoRemoteProxy(contextLazy.value)
    }

    internal val commonDao: TrackCommonDao
        get() = commonDaoLazy.value


    /**
     * 数据库降级时打印日志
     */
    private class CommonDowngradeCallback : e() {
        override fun k(oldVersion: Int, newVersion: Int) {
            // Only logs the two version numbers it is given.
            LogUtil.logger.d("TrackCommonDbManager", "downgrade database from version $oldVersion to $newVersion", null)
        }
    }
}
