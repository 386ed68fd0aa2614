/*
 * Persists each DownloadFileCache as a Gson JSON string in the lemon_download_cache key-value
 * store, keyed by FileDownloadTask.buildId. Reads run correct() on the parsed entry: a corrected
 * entry is written back and returned, a rejected one is deleted from the store. Nothing removed is
 * kept, so clearRemoved and release do nothing.
 */
package com.oplus.rensalia.download.engine.store

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.FileDownloadTask
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import app.storage.FileUtil2
import app.storage.GsonHolder

class SPStore(context: Context) : FileCacheStore {
    init {
        // Runs at construction, before the lazy cacheSP is first used.
        OKVRW.init(context.applicationContext)
    }
    private val cacheSP: KeyValueStore by lazy {
        OKVRW.getRW("lemon_download_cache")
    }

    override fun put(cache: DownloadFileCache) {
        val fileId = cache.fileId
        val fileVersion = cache.fileVersion
        val id = FileDownloadTask.buildId(fileVersion, fileId)
        cacheSP.putString(id, GsonHolder.gson.toJson(cache))
    }

    override fun getCache(fileVersion: Int, fileId: String): DownloadFileCache? {
        val id = FileDownloadTask.buildId(fileVersion, fileId)
        val cacheStr = cacheSP.getString(id, null) ?: return null
        val type = object : TypeToken<DownloadFileCache>() {}.type
        // Unparsable JSON is logged and gives null, but its stored string stays in place.
        val parsed = runCatching {
            GsonHolder.gson.fromJson<DownloadFileCache>(cacheStr, type)
        }.onFailure {
            LogUtil.error("Utils", "parseJsonWithStr for $type err. ${it.message}")
        }.getOrNull()
        return parsed?.let {
            if (it.correct()) {
                put(it)
                it
            } else {
                cacheSP.remove(id)
                null
            }
        }
    }

    override fun remove(fileVersion: Int, fileId: String) {
        val id = FileDownloadTask.buildId(fileVersion, fileId)
        // The directory is deleted only when the stored entry parses and passes correct(); the key
        // is removed either way.
        getCache(fileVersion, fileId)?.let {
            FileUtil2.deletePath(it.downloadDir)
        }
        cacheSP.remove(id)
    }
    override fun clearRemoved(fileVersion: Int, fileId: String) {}
    override fun release() {}
}
