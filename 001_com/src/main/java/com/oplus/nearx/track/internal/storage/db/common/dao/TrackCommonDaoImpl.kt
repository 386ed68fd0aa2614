/*
 * Stores known app ids and per-app configuration through a TapDatabase, with every write and
 * database read in one lock. Each write passes an app_id condition to database.f. On a non-null
 * result it calls database.h with only the columns to change; otherwise it passes the whole entity
 * to database.e with TYPE_INSERT_IGNORE_ON_CONFLICT. App ids are also cached in memory.
 * upsertAppIds fills the cache, and getAppIds reads it without the lock once it holds anything.
 */
package com.oplus.nearx.track.internal.storage.db.common.dao

import android.content.ContentValues
import app.unit.UnitDescriptor
import com.heytap.baselib.database.ITapDatabase.InsertType
import com.heytap.baselib.database.TapDatabase
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds
import java.util.concurrent.CopyOnWriteArraySet

internal class TrackCommonDaoImpl(
    private val database: TapDatabase
) : TrackCommonDao {

    /**
     * One monitor for all methods, so no two database calls from this DAO interleave. The only
     * unlocked path is the cache hit in getAppIds.
     */
    private val lock = Any()
    /**
     * A copy-on-write set lets getAppIds copy it without the lock while upsertAppIds adds to it.
     * Being a set, it holds an id once however often that id is upserted.
     */
    private val appIdsCacheLazy = lazy { CopyOnWriteArraySet<Long>() }

    override fun upsertAppIds(appIds: AppIds) {
        synchronized(lock) {
            val result = database.f(UnitDescriptor("app_id=${appIds.appId}"), AppIds::class.java)
            if (result != null) {
                // app ids is already in db, update it
                database.h(ContentValues().apply { put("update_time", System.currentTimeMillis()) }, "app_id=${appIds.appId}", AppIds::class.java)
            } else {
                // app ids is not in the database, insert it
                appIds.createTime = System.currentTimeMillis()
                // A newly inserted row starts with equal create and update times.
                appIds.updateTime = appIds.createTime
                database.e(listOf(appIds), InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT)
            }
            // The cache is seeded only while empty, from the same empty-descriptor call that
            // getAppIds uses, so stored ids join it on the first upsert.
            if (appIdsCacheLazy.value.isEmpty()) {
                database.f(UnitDescriptor(), AppIds::class.java)?.let { stored ->
                    appIdsCacheLazy.value.addAll(stored.map { it.appId })
                }
            }
            // Added after seeding, so the id is cached even when the seeding call returns null.
            appIdsCacheLazy.value.add(appIds.appId)
        }
    }

    override fun getAppIds(): Array<Long>? {
        // Nothing in this class removes ids, so once non-empty the cache answers every later call
        // with a snapshot array.
        if (appIdsCacheLazy.value.isNotEmpty()) {
            return appIdsCacheLazy.value.toTypedArray()
        } else {
            // A miss here does not fill the cache; only upsertAppIds does.
            return synchronized(lock) {
                val result = database.f(UnitDescriptor(), AppIds::class.java)
                result?.map { it.appId }?.toTypedArray()
            }
        }
    }

    /**
     * For an existing row only custom_head changes, and the stored channel is kept.
     */
    override fun updateCustomHead(appConfig: AppConfig) {
        synchronized(lock) {
            val result = database.f(UnitDescriptor("app_id=${appConfig.appId}"), AppConfig::class.java)
            if (result != null) {
                database.h(
                    ContentValues().apply { put("custom_head", appConfig.customHead) },
                    "app_id=${appConfig.appId}",
                    AppConfig::class.java
                )
            } else {
                database.e(listOf(appConfig), InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT)
            }
        }
    }

    override fun updateAppConfig(appConfig: AppConfig) {
        synchronized(lock) {
            val result = database.f(UnitDescriptor("app_id=${appConfig.appId}"), AppConfig::class.java)
            if (result != null) {
                database.h(
                    ContentValues().apply {
                        // A blank customHead never replaces a stored one, but channel is always
                        // written, even when empty.
                        if (appConfig.customHead.isNotBlank()) {
                            put("custom_head", appConfig.customHead)
                        }
                        put("channel", appConfig.channel)
                    },
                    "app_id=${appConfig.appId}",
                    AppConfig::class.java
                )
            } else {
                database.e(listOf(appConfig), InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT)
            }
        }
    }

    override fun getAppConfig(appId: Long): AppConfig? {
        return synchronized(lock) {
            // An empty or null result gives null; otherwise the first element is returned.
            database.f(UnitDescriptor("app_id=${appId}"), AppConfig::class.java)?.takeIf {
                it.isNotEmpty()
            }?.let {
                it[0]
            }
        }
    }

    companion object
}
