/*
 * Keeps a single TrackApi per app id in a concurrent map and creates it lazily. App ids and
 * configs are read from the common database. getTrackApiConfig reloads a cached config that is
 * incomplete, then hands the result to the callback.
 */
package com.oplus.nearx.track.internal.common.content

import com.oplus.nearx.track.TrackApi
import com.oplus.nearx.track.internal.storage.db.TrackCommonDbManager
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import java.util.concurrent.ConcurrentHashMap

internal object ContextManager {
    private val apiCache: ConcurrentHashMap<Long, TrackApi> = ConcurrentHashMap()

    fun getAppIds(): Array<Long> {
        return TrackCommonDbManager.getInstance().queryAppIds()
    }

    fun getTrackApi(appId: Long): TrackApi  {
        // The lookup needs no lock. On a miss it locks and checks again, so threads that race on
        // one id still create only one TrackApi.
        return apiCache.get(appId)
            ?: synchronized(this){
                if (!apiCache.containsKey(appId)) {
                    val trackApi = TrackApi(appId)
                    apiCache.putIfAbsent(appId, trackApi)
                }
                return apiCache[appId]!!
            }
    }

    fun getTrackApiConfig(appId: Long, callback: (AppConfig?) -> Unit) {
        val api = getTrackApi(appId)
        // Reload from the database unless the cached config has both a custom head and a channel
        if (api.appConfig==null || api.appConfig!!.customHead.isNullOrEmpty()
            || api.appConfig!!.channel.isNullOrEmpty()) {
            // A null query result leaves the current config in place.
            TrackCommonDbManager.getInstance().queryAppConfig(api.appId)?.let { api.appConfig = it }
        }
        // The callback runs at once on the caller's thread. It gets null if neither the cache nor
        // the database has a config.
        callback(api.appConfig)
    }
}
