/*
 * Describes one file download split into byte-range chunks, and keeps the chunk list and its saved
 * snapshots in step. Chunks either come from a saved DownloadFileCache through loadChunkTasks or
 * are cut fresh from the known size by createChunkTasks, and fixChunkRange repairs ranges once the
 * real size is known. Each saveChunkProgress copies a chunk's state in and rebuilds the snapshot,
 * moving the old one to previousCache so calcSpeed can compare the two. Methods that touch
 * chunkTasks lock on that list.
 */
package com.oplus.rensalia.download.engine.config

import app.callback.TransferNotifier
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.download.engine.store.ChunkCache
import com.oplus.rensalia.download.engine.store.DownloadFileCache
import com.oplus.rensalia.downloadmanager.data.DownloadStatus

internal class FileDownloadTask(
    val downloadUrl: String,
    val parentDir: String,
    val fileName: String,
) {

    var displayName = downloadUrl
    var groupTaskName = ""
    var startTime = 0L

    // bigger number means running first
    var priority = 0

    var fileId = ""

    var fileVersion = 0

    var expectFileSize = 0L
    var tag = ""

    var actualFileSize = 0L

    var resumable = true
    var minBufferSize = 0
    /**
     * Number of ranges to cut; createChunkTasks divides the file size by it, and loadChunkTasks
     * overwrites it with the saved chunk count.
     */
    var chunkCount = 0

    var callback: TransferNotifier? = null
    var retryCount = 0
    var errorCode = 0
    var paused = false

    val allowedNetworks = ArrayList<InternetType>()
    var hasProgress = false

    val chunkTasks = ArrayList<ChunkTask>()

    @Volatile
    var previousCache: DownloadFileCache? = null

    @Volatile
    var currentCache: DownloadFileCache? = null

    @Volatile
    var status: DownloadStatus = DownloadStatus.NONE

    var speedSampleBytes = 0L
    var speedSampleTime = 0L

    /**
     * Rebuilds chunks from a saved snapshot, keeping its ranges and positions, and falls back to
     * fresh chunks when the snapshot has no chunk list.
     */
    fun loadChunkTasks(cache: DownloadFileCache, threadId: Int): ArrayList<ChunkTask> {
        val cacheList = cache.chunkList
        if (cacheList.isNullOrEmpty()) {
            createChunkTasks(threadId)
        } else {
            synchronized(chunkTasks) {
                chunkTasks.clear()
                chunkCount = cacheList.size
                cacheList.forEach { ChunkCache ->
                    chunkTasks.add(ChunkTask(groupTaskName, fileKey, ChunkCache.index).apply {
                        // A chunk counts as finished only when pos sits one past the inclusive
                        // end, e.g. end 999 and pos 1000; every other chunk is queued again.
                        status = if (ChunkCache.end > 0 && ChunkCache.pos > 0 &&
                            ChunkCache.end == ChunkCache.pos - 1
                        ) {
                            DownloadStatus.SUCCESS
                        } else {
                            DownloadStatus.WAITING
                        }
                        start = ChunkCache.start
                        end = ChunkCache.end
                        pos = ChunkCache.pos
                        this.threadId = threadId
                    })
                    // Any saved position above zero marks that an earlier run already made
                    // progress.
                    if (ChunkCache.pos > 0) hasProgress = true
                }
            }
        }
        return chunkTasks
    }

    fun createChunkTasks(threadId: Int): ArrayList<ChunkTask> = synchronized(chunkTasks) {
        chunkTasks.clear()
        // With neither size known, every chunk gets a zero range that fixChunkRange fills in
        // later.
        val fileSize = if (actualFileSize > 0) actualFileSize else if (expectFileSize > 0) expectFileSize else 0L
        val chunkSize = if (fileSize > 0) fileSize / chunkCount else 0L
        for (index in 0..<chunkCount) {
            chunkTasks.add(ChunkTask(groupTaskName, fileKey, index).apply {
                status = DownloadStatus.WAITING
                start = index * chunkSize
                end = if (chunkSize > 0) {
                    // Example: 1000 bytes in 3 chunks gives size 333 and ranges 0-332, 333-665 and
                    // 666-999, the last chunk taking the remainder.
                    if (index == chunkCount - 1) fileSize - 1 else (index + 1) * chunkSize - 1
                } else {
                    0
                }
                pos = index * chunkSize
                this.threadId = threadId
            })
        }
        return chunkTasks
    }

    /**
     * Positive means this task runs before other. A task with priority above zero beats one
     * without, two with priority compare by number with the higher first, and two without put the
     * smaller expected size first. A null other always loses.
     */
    fun compareDownloadPriority(other: FileDownloadTask?): Int = when {
        other == null -> 1
        other.priority <= 0 -> if (priority > 0) 1 else other.expectFileSize.compareTo(expectFileSize)
        priority <= 0 -> -1
        else -> priority.compareTo(other.priority)
    }

    /**
     * Bytes per second between the two latest snapshots: 500000 new bytes over 250 ms gives
     * 2000000. Returns zero when the timestamps are equal, and a shrinking total counts as no
     * progress.
     */
    fun calcSpeed(): Long {
        val currCached = currentCache?.totalCache() ?: 0L
        val currTime = currentCache?.timestamp ?: 0L
        val lastCached = previousCache?.totalCache() ?: 0L
        val lastTime = previousCache?.timestamp ?: 0L
        val timeDiff = currTime - lastTime
        val cached = if (currCached > lastCached) currCached - lastCached else 0L
        return if (timeDiff == 0L) 0L else (cached * 1000.0 / timeDiff).toLong()
    }

    fun fixChunkRange(chunkTask: ChunkTask) {
        when {
            // A position past end + 1 lies outside this range, so the chunk restarts from its
            // start.
            chunkTask.pos > chunkTask.end + 1 -> {
                chunkTask.pos = chunkTask.start
            }
        }
        if (actualFileSize == 0L) {
            return
        }
        val index = chunkTask.index
        when {
            // A chunk cut before the size was known has end 0; it is recut with the same split as
            // createChunkTasks.
            chunkTask.end == 0L -> {
                val size = actualFileSize / chunkCount
                chunkTask.start = size * index
                chunkTask.end = if (index < chunkCount - 1) size * (index + 1) - 1 else actualFileSize - 1
                chunkTask.pos = size * index
            }
        }
        // The last chunk always reaches the final byte, so no tail is left out.
        if (index == chunkCount - 1) {
            chunkTask.end = actualFileSize - 1
        }
    }

    fun getOrCreateCache(): DownloadFileCache = synchronized(chunkTasks) {
        var cache = currentCache
        if (cache == null) {
            cache = buildCache()
            currentCache = cache
        }
        return cache
    }

    fun getTempDir(): String = "$parentDir/$fileId/$fileVersion/tmp"

    fun getChunkFilePath(index: Int): String = "${getTempDir()}/$fileId-$index.lemon"

    /**
     * Joins id and version, e.g. id abc at version 3 gives abc-3; chunk tasks carry this as their
     * fileTaskId.
     */
    val fileKey: String get() = buildId(fileVersion, fileId)

    fun allChunksComplete(): Boolean = synchronized(chunkTasks) {
        chunkTasks.all { it.status.isComplete() }
    }

    fun isCanceled(): Boolean {
        return status == DownloadStatus.CANCELED
    }

    /**
     * A size conflict with the snapshot is only logged and then rejects it; without one, all four
     * identity fields must be equal.
     */
    fun matchesCache(fileCache: DownloadFileCache): Boolean {
        when {
            actualFileSize > 0 && fileCache.fullSize > 0 && actualFileSize != fileCache.fullSize -> {
                LogUtil.warn(
                    "FileDownloadTask",
                    "match $fileKey actualFileSize fail. $actualFileSize != ${fileCache.fullSize}"
                )
            }
            expectFileSize > 0 && fileCache.fullSize > 0 && expectFileSize != fileCache.fullSize -> {
                LogUtil.warn(
                    "FileDownloadTask",
                    "match $fileKey expectFileSize fail. $expectFileSize != ${fileCache.fullSize}"
                )
            }
            fileCache.fileId != fileId || fileCache.fileVersion != fileVersion ||
                fileCache.fileName != fileName || fileCache.parentDir != parentDir -> return false
            else -> return true
        }
        return false
    }

    /**
     * Copies identity, size, status and every chunk range into a new snapshot under the chunk
     * lock, stamping the time that calcSpeed uses.
     */
    fun buildCache(): DownloadFileCache = DownloadFileCache().apply {
        synchronized(chunkTasks) {
            fileId = this@FileDownloadTask.fileId
            fileVersion = this@FileDownloadTask.fileVersion
            downloadUrl = this@FileDownloadTask.downloadUrl
            fileName = this@FileDownloadTask.fileName
            parentDir = this@FileDownloadTask.parentDir
            fullSize = actualFileSize
            status = this@FileDownloadTask.status

            val cacheList = ArrayList<ChunkCache>()
            chunkTasks.forEach { chunkTask ->
                cacheList.add(ChunkCache().apply {
                    index = chunkTask.index
                    start = chunkTask.start
                    end = chunkTask.end
                    pos = chunkTask.pos
                })
            }
            chunkList = cacheList
            timestamp = System.currentTimeMillis()
        }
    }

    /**
     * Copies the reported chunk onto the entry with the same index, then rotates snapshots; with
     * no matching index only the rotation happens.
     */
    fun saveChunkProgress(chunkTask: ChunkTask): DownloadFileCache = synchronized(chunkTasks) {
        chunkTasks.find { item -> item.index == chunkTask.index }?.apply {
            status = chunkTask.status
            start = chunkTask.start
            end = chunkTask.end
            pos = chunkTask.pos
            threadId = chunkTask.threadId
        }
        previousCache = currentCache
        currentCache = buildCache()
        return getOrCreateCache()
    }

    override fun toString() = "File[$groupTaskName,$fileId,$fileVersion,$priority]"

    companion object {

        @JvmStatic
        fun chunkSizeFor(fileSize: Long): Int = when {
            // Steps by file size: up to 128 MiB gives 8 KiB, 200 MiB gives 16 KiB, up to 1 GiB
            // gives 32 KiB, and anything larger gives 64 KiB.
            fileSize <= 128 * 1024 * 1024L -> 8 * 1024
            fileSize <= 256 * 1024 * 1024L -> 16 * 1024
            fileSize <= 1024 * 1024 * 1024L -> 32 * 1024
            else -> 64 * 1024
        }

        @JvmStatic
        fun buildId(version: Int, fileId: String) = "$fileId-$version"
    }
}
