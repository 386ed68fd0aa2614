/*
 * Describes one file download split into chunks, with paths derived from parentDir, fileId and
 * fileVersion. The chunk files sit in a tmp directory beneath the directory that holds the final
 * file. correct() checks chunk state against the files on disk and fills unassigned ranges,
 * totalCache() sums the bytes written, and merge() concatenates the chunk files into the target.
 */
package com.oplus.rensalia.download.engine.store

import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import app.storage.FileUtil2
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel

@Keep
class DownloadFileCache {
    var fileId: String = ""
    var fileVersion: Int = 0
    var downloadUrl: String = ""
    var parentDir: String = ""
    var fileName: String = ""
    var fullSize = 0L
    var status = DownloadStatus.NONE
    var chunkList: List<ChunkCache>? = null
    var timestamp: Long = 0

    /**
     * With parentDir /d, fileId a, version 3 and fileName f.bin, this is /d/a/3, the target is
     * /d/a/3/f.bin and chunk 2 is /d/a/3/tmp/a-2.lemon.
     */
    val downloadDir: String
        get() = "$parentDir/$fileId/$fileVersion"
    val targetFilePath: String
        get() = "$downloadDir/$fileName"

    val cacheDir: String
        get() = "$parentDir/$fileId/$fileVersion/tmp"

    fun getChunkFilePath(index: Int): String = cacheDir + "/$fileId-$index.lemon"

    /**
     * merge to download file
     */
    fun merge(): Pair<File?, Int> {
        // Returns the file and 0 on success, or null and a nonzero code for the failure; a null
        // chunk list fails at once.
        val chunks = chunkList ?: return Pair(null, 118)
        val targetFile = File(targetFilePath)
        // An existing target of exactly fullSize counts as merged and no chunk file is read.
        if (targetFile.exists()) {
            if (targetFile.length() == fullSize) {
                LogUtil.info(TAG, "merge ${fileId}-$fileVersion exists")
                return Pair(targetFile, 0)
            } else {
                FileUtil2.deletePath(targetFilePath)
            }
        }
        val targetDir = File(downloadDir)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        try {
            FileOutputStream(targetFilePath).use { fos ->
                fos.channel.use { tagChannel ->
                    for (chunkCache in chunks) {
                        // Chunks are appended in chunkList order, not sorted by index; a missing
                        // chunk file throws into the catch below.
                        val chunkFile = File(getChunkFilePath(chunkCache.index))
                        FileInputStream(chunkFile).use { fis ->
                            fis.channel.use {
                                transferData(it, tagChannel)
                            }
                        }
                    }
                }
            }
            // transferData stops quietly on errors, so a wrong length is caught only here, and the
            // whole download directory, chunks included, is passed to deletePath.
            if (File(targetFilePath).length() != fullSize) {
                LogUtil.error(TAG, "merge failed! expected:$fullSize,actual:${File(targetFilePath).length()}")
                FileUtil2.deletePath(downloadDir)
                return Pair(null, 109)
            }
            // clear tmp chunk cache files
            FileUtil2.deletePath(cacheDir)
        } catch (e: Throwable) {
            LogUtil.error(TAG, "merge $fileId-$fileVersion fail. ${e.message}")
            return if (e.message?.contains("No space") == true) {
                Pair(null, 107)
            } else {
                Pair(null, 119)
            }
        }
        return Pair(targetFile, 0)
    }

    /**
     * Transfer data from the source channel to the destination channel.
     *
     * @param sourceFileChannel The source channel from which data will be transferred.
     * @param destFileChannel The destination channel to which data will be transferred.
     */
    private fun transferData(sourceFileChannel: FileChannel, destFileChannel: FileChannel) {
        val size = sourceFileChannel.size()
        var pos: Long = 0
        // transferTo may move fewer bytes than asked, so it repeats until the source is copied; an
        // exception or a zero count ends the loop early.
        while (pos < size) {
            val count = try {
                sourceFileChannel.transferTo(pos, size - pos, destFileChannel)
                    .also { LogUtil.debug(TAG, "transferData:success transferred data = $it") }
            } catch (e: Throwable) {
                LogUtil.error(TAG, "transferData error:$e")
                0L
            }
            if (count <= 0) {
                LogUtil.warn(TAG, "transferData warning:transferred $count,stop transfer")
                break
            }
            pos += count
        }
    }

    fun totalCache(): Long {
        var total: Long = 0
        // Each chunk adds pos - start, e.g. start 100 and pos 150 add 50; a null list gives 0.
        chunkList?.map { total += (it.pos - it.start) }
        return total
    }

    /**
     * Any untrustworthy chunk makes this call deletePath on cacheDir and return false; a return
     * inside the inlined mapIndexed leaves correct itself.
     */
    fun correct(): Boolean {
        val chunks = chunkList
        if (chunks.isNullOrEmpty()) {
            return true
        }
        var chunkSize: Long = 0
        chunks.size.let {
            if (it != 0) {
                // fullSize 10 over 3 chunks gives size 3 and ranges 0-2, 3-5 and 6-9, the last
                // taking the remainder.
                chunkSize = fullSize / it
            }
        }
        chunks.mapIndexed { index, chunkCache ->
            val file = File(getChunkFilePath(chunkCache.index))
            if (file.exists()) {
                // E.g. start 0, end 2 and a 4-byte file give pos 4, beyond end + 1, so the cache
                // is rejected.
                chunkCache.pos = chunkCache.start + file.length()
                if (chunkCache.pos > chunkCache.end + 1) {
                    FileUtil2.deletePath(cacheDir)
                    return false
                }
            } else {
                // Without a chunk file the chunk must be untouched (pos == start) or complete (pos
                // == end + 1).
                if (chunkCache.pos - 1 != chunkCache.end && chunkCache.pos != chunkCache.start) {
                    FileUtil2.deletePath(cacheDir)
                    return false
                }
                if (chunkCache.pos > chunkCache.end + 1) {
                    LogUtil.warn(TAG, "correct $fileId-$fileVersion fail by cache break invalid")
                    FileUtil2.deletePath(cacheDir)
                    return false
                }
                // A 0-0 range with a positive fullSize was never assigned and is valid only if
                // nothing was written.
                if (chunkCache.start == 0L && chunkCache.end == 0L && fullSize > 0) {
                    if (chunkCache.pos != 0L) {
                        FileUtil2.deletePath(cacheDir)
                        return false
                    }
                    chunkCache.start = index * chunkSize
                    chunkCache.end = (if (index < chunks.size - 1) {
                        chunkCache.start + chunkSize
                    } else {
                        fullSize
                    }) - 1
                    chunkCache.pos = chunkCache.start
                } else {
                    if (fullSize != 0L && chunkCache.end >= 0) {
                        return@mapIndexed
                    }
                    FileUtil2.deletePath(cacheDir)
                    return false
                }
            }
            return@mapIndexed
        }
        return true
    }

    companion object {
        private const val TAG = "DownloadFileCache"
    }
}
