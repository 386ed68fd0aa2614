/*
 * Builds the Room config database and opens it at once, so that setup errors show up while it is
 * being created. If creation fails with SQLException, IOException, or a plain
 * IllegalStateException, handleException deletes the database file and builds it one more time.
 * currentDbCreateTimes counts every build attempt made by this factory, including successful ones.
 * Once it reaches DB_CREATE_RETRY_CAP, any further attempt throws RetryLimitException, which is
 * always passed on to the caller.
 */
package com.oplus.rensalia.configuration.database

import android.content.Context
import android.database.SQLException
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.oplus.rensalia.base.utils.LogUtil
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/**
 * 用于创建数据库的工厂类
 *
 * <p>便于对数据库初始化过程进行更细粒度的异常处理
 */
internal class ConfigDatabaseFactory(
    private val context: Context,
) {

    /**
     * This count is never reset. A single factory instance can therefore make at most 3 build
     * attempts across all of its createDatabase calls.
     */
    private var currentDbCreateTimes = 0

    /**
     * Extends IllegalStateException, so createDatabase must match it before the general
     * IllegalStateException branch. Otherwise hitting the limit would trigger yet another wipe.
     */
    class RetryLimitException(attempt: Int) :
        IllegalStateException("Database creation failed after $attempt attempts")

    /**
     * 清除DB并重建
     *
     * @see createDatabase
     */
    private fun handleException(exception: Exception): ConfigDatabase {
        LogUtil.warn(
            TAG, "createDatabase, clear the database to recover. Exception: $exception"
        )
        context.deleteDatabase(DATABASE_NAME)
        /**
         * This retry runs outside runCatching, so a failure here reaches the caller without a
         * second wipe. Example: attempt 1 fails with SQLException, the file is deleted, and
         * attempt 2 runs here. If attempt 2 also fails, its exception is thrown to the caller.
         */
        return createDatabaseInternal()
    }

    /**
     * 创建DB
     */
    private fun createDatabaseInternal(): ConfigDatabase {
        // The count is checked before it is incremented. Calls 1 to 3 build, and call 4 throws.
        if (currentDbCreateTimes >= DB_CREATE_RETRY_CAP) {
            LogUtil.warn(TAG, "createDatabaseInternal, exceed maximum retry times.")
            throw RetryLimitException(DB_CREATE_RETRY_CAP)
        }
        currentDbCreateTimes++

        val config =
            Room.databaseBuilder(context, ConfigDatabase::class.java, DATABASE_NAME).apply {
                enableMultiInstanceInvalidation()
                setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                // If the stored schema version does not match and no migration exists, Room drops
                // and recreates the tables, losing the stored rows.
                fallbackToDestructiveMigration()
                // Room queries and transactions run on the coroutine IO dispatcher's threads.
                setQueryExecutor(Dispatchers.IO.asExecutor())
                setTransactionExecutor(Dispatchers.IO.asExecutor())
                addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // 通用数据库初始化
                        try {
                            db.query("PRAGMA cache_size = $DB_CACHE_SIZE").close()
                            db.query("PRAGMA temp_store = MEMORY").close()
                            db.query("PRAGMA busy_timeout = $BUSY_TIMEOUT_MS").close()
                        } catch (e: SQLException) {
                            LogUtil.errorWithThrowable(TAG, "Initialization failed", e)
                        }
                    }

                    override fun onOpen(db: SupportSQLiteDatabase) {
                        try {
                            db.query("PRAGMA cache_size = $DB_CACHE_SIZE").close()
                            db.query("PRAGMA temp_store = MEMORY").close()
                            db.query("PRAGMA busy_timeout = $BUSY_TIMEOUT_MS").close()
                            db.query("PRAGMA optimize").close()
                        } catch (e: SQLException) {
                            LogUtil.errorWithThrowable(TAG, "onOpen failed", e)
                        }
                    }
                })
            }.build()
        // 触发实际的数据库创建
        config.apply { openHelper.writableDatabase }

        return config
    }

    /**
     * 创建配置数据库
     *
     * <p> 当出现异常情况时，会将现有DB删掉并重试创建
     */
    @Synchronized
    fun createDatabase(): ConfigDatabase = runCatching {
        // SQLException, IOException and IllegalStateException (except RetryLimitException) lead
        // to wiping and rebuilding the database. Any other exception is rethrown.
        createDatabaseInternal()
    }.getOrElse { e ->
        when (e) {
            is SQLException -> handleException(e)
            is IOException -> handleException(e)
            is RetryLimitException -> throw e
            is IllegalStateException -> handleException(e)
            else -> throw e
        }
    }

    companion object {
        /**
         * Shared with context.deleteDatabase, so the wipe removes exactly the file that Room
         * opens.
         */
        const val DATABASE_NAME = "config_database"

        private const val TAG = "ConfigDatabaseFactory"

        /**
         * In SQLite, a negative cache_size is measured in KiB, so this is about 5000 KiB rather
         * than 5000 pages.
         */
        private const val DB_CACHE_SIZE = "-5000"

        private const val DB_CREATE_RETRY_CAP = 3

        private const val BUSY_TIMEOUT_MS = 4000 // 在busy timeout时间内不停重试
    }
}
