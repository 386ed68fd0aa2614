/*
 * Implements the common DAO by sending each read or write as a named method call through the
 * ContentResolver to TrackCommonUri.uri, so the data is held by the content provider and not in
 * this process. Writes turn their entity into a JSON string inside a Bundle. Reads take a value
 * from the returned Bundle and convert it back. Every call is wrapped in runCatching, so a failure
 * is only logged at debug level, and a read then returns null.
 */
package com.oplus.nearx.track.internal.storage.db.common.dao

import android.content.Context
import android.os.Bundle
import com.google.common.math.e
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds
import com.oplus.nearx.track.internal.utils.LogUtil
import track.provider.TrackCommonUri

/**
 * [TrackCommonDao] that forwards every call to the track content provider.
 */
class TrackCommonDaoRemoteProxy(private val context: Context) : TrackCommonDao {

    override fun upsertAppIds(appIds: AppIds) {
        // A failed write is only logged, and the caller gets no sign that the save did not happen.
        runCatching {
            context.contentResolver.call(
                TrackCommonUri.uri,
                "saveAppIds",
                null,
                Bundle().apply { putString("appIds", AppIds.toJson(appIds).toString()) }
            )
        }.onFailure {
            LogUtil.logger.d("TrackCommonDaoRemoteProxy", "saveAppIds: error=$it", null)
        }
    }

    override fun getAppIds(): Array<Long>? {
        // Stays null when the provider returns no Bundle, when the key gives nothing, or when the
        // call throws.
        var appIdsArray: Array<Long>? = null
        runCatching {
            val result = context.contentResolver.call(
                TrackCommonUri.uri,
                "queryAppIds",
                null,
                null
            )
            // The reply is converted to a typed array only when a Bundle came back; a null reply
            // leaves the result null.
            appIdsArray = result?.let { e.f(it, "appIdsArray") }?.toTypedArray()
        }.onFailure {
            LogUtil.logger.d("TrackCommonDaoRemoteProxy", "queryAppIds: error=$it", null)
        }

        return appIdsArray
    }

    /**
     * Uses the same bundle key as updateAppConfig; only the method name tells the provider which
     * write to perform.
     */
    override fun updateCustomHead(appConfig: AppConfig) {
        runCatching {
            context.contentResolver.call(
                TrackCommonUri.uri,
                "saveCustomHead",
                null,
                Bundle().apply {
                    putString(
                        "appConfig",
                        AppConfig.toJson(appConfig).toString()
                    )
                }
            )
        }.onFailure {
            LogUtil.logger.d("TrackCommonDaoRemoteProxy", "saveCustomHead: error=$it", null)
        }
    }

    override fun updateAppConfig(appConfig: AppConfig) {
        // Sends the same JSON under the same key as updateCustomHead, so only the method name
        // decides which record the provider writes.
        runCatching {
            context.contentResolver.call(
                TrackCommonUri.uri,
                "saveAppConfig",
                null,
                Bundle().apply {
                    putString(
                        "appConfig",
                        AppConfig.toJson(appConfig).toString()
                    )
                }
            )
        }.onFailure {
            LogUtil.logger.d("TrackCommonDaoRemoteProxy", "saveAppConfig: error=$it", null)
        }
    }

    override fun getAppConfig(appId: Long): AppConfig? {
        // Returns null when the reply is null, when the value is missing, or when either the call
        // or AppConfig.fromJson throws.
        var appConfig: AppConfig? = null
        runCatching {
            val result = context.contentResolver.call(
                TrackCommonUri.uri,
                "queryAppConfig",
                null,
                Bundle().apply { putLong("appId", appId) }
            )
            result?.let { e.j(it, "appConfig") }?.let {
                appConfig = AppConfig.fromJson(it)
            }
        }.onFailure {
            LogUtil.logger.d("TrackCommonDaoRemoteProxy", "queryAppConfig: error=$it", null)
        }

        return appConfig
    }

    companion object
}
