/*
 * Serves the common DAO to callers through ContentProvider.call. Each method name maps to a DAO
 * call, with payloads passed as strings in the Bundle extras under appIds, appConfig or appId.
 * Queries return a Bundle, and saves always return null. The standard insert, query, update and
 * delete entry points do nothing. The DAO comes from TrackCommonDbManager the first time a method
 * needs it.
 */
package com.oplus.nearx.track.internal.storage.db.common.dao

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.google.common.math.e
import com.oplus.nearx.track.internal.storage.BaseStorageProvider
import com.oplus.nearx.track.internal.storage.db.TrackCommonDbManager
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds
import com.oplus.nearx.track.internal.utils.LogUtil
import org.json.JSONObject

internal class TrackCommonProvider : BaseStorageProvider() {

    /**
     * The DAO is fetched from TrackCommonDbManager on first use rather than when the provider is
     * created.
     */
    private val commonDaoLazy = lazy {
        TrackCommonDbManager.getCommonDao2()
    }

    private val commonDao: TrackCommonDao
        get() = commonDaoLazy.value

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any exception from parsing or the database ends as null. A caller cannot tell a failure
        // from an empty result or from a save, which also returns null.
        return kotlin.runCatching {
            when (method) {
                "queryAppIds" -> {
                    queryAppIds()
                }
                "saveAppIds" -> {
                    saveAppIds(extras)
                    null
                }
                "queryAppConfig" -> {
                    queryAppConfig(extras)
                }
                "saveAppConfig" -> {
                    // The chain stops without a write at the first null: no extras, no appConfig
                    // value, or a null result from unsafeFromJson.
                    extras
                        ?.let { e.j(it, "appConfig") }
                        ?.also {
                            LogUtil.logger.d("TrackCommonProvider", "saveAppConfig: appConfigJson=$it", null)
                        }
                        ?.let {
                            AppConfig.unsafeFromJson(it)
                        }?.let {
                            commonDao.updateAppConfig(it)
                        }
                    null
                }
                "saveCustomHead" -> {
                    // Same path as saveAppConfig but through updateCustomHead, so for an existing
                    // row only custom_head is changed.
                    extras
                        ?.let { e.j(it, "appConfig") }
                        ?.also {
                            LogUtil.logger.d("TrackCommonProvider", "saveCustomHead: appConfigJson=$it", null)
                        }
                        ?.let {
                            AppConfig.unsafeFromJson(it)
                        }?.let {
                            commonDao.updateCustomHead(it)
                        }
                    null
                }
                else -> null
            }
        }.getOrNull()
    }

    private fun queryAppIds(): Bundle? {
        return commonDao.getAppIds()?.also {
            LogUtil.logger.d("TrackCommonProvider", "queryAppIds: result=$it", null)
        }?.let {
            Bundle().apply {
                // The Array<Long> from the DAO becomes a primitive LongArray so the Bundle can
                // carry it. If the DAO returns null, no Bundle is sent.
                putLongArray("appIdsArray", it.toLongArray())
            }
        }
    }

    private fun saveAppIds(extras: Bundle?) {
        extras?.let { e.j(it, "appIds") }?.also {
            LogUtil.logger.d("TrackCommonProvider", "saveAppIds: appIdsJson=$it", null)
        }?.let {
            // A malformed string gives null here, so nothing is upserted and no exception reaches
            // call. optLong yields 0 for missing keys: {"appId":5} becomes an AppIds with _id 0
            // and both times 0. On insert, upsertAppIds then overwrites both times.
            runCatching {
                val json = JSONObject(it)
                AppIds(
                    _id = json.optLong("_id"),
                    appId = json.optLong("appId"),
                    createTime = json.optLong("createTime"),
                    updateTime = json.optLong("updateTime")
                )
            }.getOrNull()
        }?.let {
            commonDao.upsertAppIds(it)
        }
    }

    private fun queryAppConfig(extras: Bundle?): Bundle? {
        if (extras == null) {
            return null
        }
        // The value read from extras under appId is logged and passed straight to getAppConfig.
        val appId = e.g(extras, "appId")
        LogUtil.logger.d("TrackCommonProvider", "queryAppConfig: appId=$appId", null)
        commonDao.getAppConfig(appId)?.let {
            AppConfig.toJson(it).toString().also {
                LogUtil.logger.d("TrackCommonProvider", "queryAppConfig: result=$it", null)
            }
        }?.let {
            // Returns from inside the let. With no stored config, control falls through to the
            // null at the end.
            return Bundle().apply {
                putString("appConfig", it)
            }
        }
        return null
    }

    /**
     * The table-style provider methods are inert: getType, insert and query return null, and
     * update and delete report zero rows.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    companion object
}
