package com.oplus.rensalia.download.engine.store

interface FileCacheStore {
    fun put(cache: DownloadFileCache)
    fun getCache(fileVersion: Int, fileId: String): DownloadFileCache?
    // Stores that keep removed caches around may also return those here.
    fun getCacheOrRemoved(fileVersion: Int, fileId: String): DownloadFileCache? =
        getCache(fileVersion, fileId)
    fun remove(fileVersion: Int, fileId: String)
    /**
     * Drops a cache kept after remove; stores that keep none may do nothing here.
     */
    fun clearRemoved(fileVersion: Int, fileId: String)
    fun release()
}
