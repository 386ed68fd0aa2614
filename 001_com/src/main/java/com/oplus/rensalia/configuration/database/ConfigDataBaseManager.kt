/*
 * Wraps ConfigDao for the layers above it, and adds two write paths that report success as a
 * Boolean instead of throwing. The first path moves a list of UnitConfig objects into the table by
 * expanding each config through the converter into per-attribute entities. The second path
 * replaces the rows of a single name. Both write paths lock on this instance, so a migration and
 * an update cannot interleave. The read and delete helpers pass straight through to the DAO
 * without locking.
 */
package com.oplus.rensalia.configuration.database

import android.database.SQLException
import android.database.sqlite.SQLiteException
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.data.base.UnitConfig
import java.io.IOException
import kotlinx.coroutines.flow.Flow

/**
 * 新版基于数据库的配置管理类，封装上层对DB的访问
 *
 * <p> 本类不负责复杂的升级逻辑，只针对新版DB提供通用方法
 */
class ConfigDataBaseManager(
    private val database: ConfigDatabase,
    private val converter: UnitConfigEntityConverter
) {

    companion object {
        private const val TAG = "ConfigDataBaseManager"
    }

    fun observeAllEntities(): Flow<List<ConfigEntity>> = database.configDao().observeAllEntities()

    fun getAllEntities(): List<ConfigEntity> = database.configDao().getAllEntities()

    fun countDbRows(): Long = database.configDao().getRowCount()

    fun deleteByName(name: String) = database.configDao().deleteByName(name)

    fun performSpToDbMigration(configList: List<UnitConfig>?): Boolean = synchronized(this) {
        // 1.1 原始列表不合法，不进行迁移
        if (configList.isNullOrEmpty()) {
            LogUtil.info(
                TAG, "performSpToDbMigration, migration abort, invalid old config list: $configList"
            )
            // A null or empty list returns false before the DAO is touched, so existing table
            // contents stay as they are.
            return false
        }

        // 1.2 转换为entity
        val entities = ArrayList<ConfigEntity>()
        // One config usually expands into many entities. For example, 3 configs with 10 stored
        // attributes each give 30 rows.
        configList.forEach { config ->
            entities.addAll(converter.unitConfigToEntities(config))
        }
        LogUtil.info(
            TAG, "performSpToDbMigration, to be migrated size: ${configList.size}, " +
                    "entities size: ${entities.size}"
        )

        // 1.3 写入数据库
        return runCatching {
            // insertAll wipes the whole table first, so the migrated list becomes the full
            // contents rather than being merged in.
            database.configDao().insertAll(entities)
            // Any exception skips this line. It is logged by type below, and getOrDefault then
            // turns it into false.
            return@runCatching true
        }.onFailure { e ->
            when (e) {
                is SQLiteException -> LogUtil.error(
                    TAG, "performSpToDbMigration, SQLiteException: ${e.message}"
                )

                is SQLException -> LogUtil.error(
                    TAG, "performSpToDbMigration, SQLException: ${e.message}"
                )

                is IOException -> LogUtil.error(
                    TAG, "performSpToDbMigration, IOException: ${e.message}"
                )

                is IllegalStateException -> LogUtil.error(
                    TAG, "performSpToDbMigration, IllegalStateException: ${e.message}"
                )

                else -> LogUtil.error(
                    TAG, "performSpToDbMigration, " +
                            "Unexpected exception: ${e::class.java.simpleName}: ${e.message}"
                )
            }
        }.getOrDefault(false)
    }


    /**
     * This method can take the lock while performSpToDbMigration holds it, so an update waits for
     * a running migration to finish.
     */
    @Synchronized
    fun updateConfigDatabase(name: String, entities: List<ConfigEntity>): Boolean {
        return runCatching {
            // The rows for this name are replaced in one transaction. Passing an empty list leaves
            // the name with no rows at all.
            database.configDao().insertByName(name, entities)
            // SQLiteException is a subclass of SQLException, so it has to be tested first or it
            // would fall into the SQLException branch.
            return@runCatching true
        }.onFailure { e ->
            when (e) {
                is SQLiteException -> LogUtil.error(
                    TAG, "updateConfigDatabase, SQLiteException: ${e.message}"
                )

                is SQLException -> LogUtil.error(
                    TAG, "updateConfigDatabase, SQLException: ${e.message}"
                )

                is IOException -> LogUtil.error(
                    TAG, "updateConfigDatabase, IOException: ${e.message}"
                )

                is IllegalStateException -> LogUtil.error(
                    TAG, "updateConfigDatabase, IllegalStateException: ${e.message}"
                )

                else -> LogUtil.error(
                    TAG, "updateConfigDatabase, Unexpected exception: ${e::class.java.simpleName}" +
                            ": ${e.message}"
                )
            }
        }.getOrDefault(false)
    }
}
