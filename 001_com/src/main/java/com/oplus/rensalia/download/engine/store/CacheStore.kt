/*
 * Keeps download caches in two tiers: concurrent in-memory maps in front of an SPStore that
 * persists them, all keyed by FileDownloadTask.buildId of version and file id. Writes go to both
 * tiers, and reads try memory first, copying a persisted hit into memory. Removing moves the
 * memory entry into removedMap, so getCacheOrRemoved still returns it until clearRemoved drops it.
 * release empties only the memory maps and leaves persisted entries.
 */
package com.oplus.rensalia.download.engine.store

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.FileDownloadTask
import java.util.concurrent.ConcurrentHashMap

class CacheStore(val context: Context) : FileCacheStore {
    /**
     * Built on first use, so the SPStore's key-value setup runs then rather than at construction.
     */
    private val spStore by lazy {
        SPStore(context)
    }

    private val cacheMap: ConcurrentHashMap<String, DownloadFileCache> = ConcurrentHashMap()
    private val removedMap: ConcurrentHashMap<String, DownloadFileCache> = ConcurrentHashMap()

    override fun put(cache: DownloadFileCache) {
        val fileId = cache.fileId
        val fileVersion = cache.fileVersion
        val id = FileDownloadTask.buildId(fileVersion, fileId)
        cacheMap[id] = cache
        spStore.put(cache)
    }

    override fun getCache(fileVersion: Int, fileId: String): DownloadFileCache? {
        val id = FileDownloadTask.buildId(fileVersion, fileId)
        return cacheMap[id] ?: spStore.getCache(fileVersion, fileId)?.also {
            cacheMap[id] = it
        }
    }

    override fun getCacheOrRemoved(fileVersion: Int, fileId: String): DownloadFileCache? {
        val id = FileDownloadTask.buildId(fileVersion, fileId)
        return getCache(fileVersion, fileId) ?: removedMap[id]
    }

    override fun remove(fileVersion: Int, fileId: String) {
        val id = FileDownloadTask.buildId(fileVersion, fileId)
        // Only an entry already in memory is kept as removed; one that existed only in SPStore is
        // gone after this.
        cacheMap.remove(id)?.let {
            removedMap[id] = it
        }
        LogUtil.info(TAG, "clear cache id: $id")
        spStore.remove(fileVersion, fileId)
    }
    override fun clearRemoved(fileVersion: Int, fileId: String) {
        val id = FileDownloadTask.buildId(fileVersion, fileId)
        LogUtil.info(TAG, "clearRemovedCache cache id: $id")
        removedMap.remove(id)
    }
    override fun release() {
        cacheMap.clear()
        removedMap.clear()
    }

    companion object {
        private const val TAG = "CacheStore"
    }
}
