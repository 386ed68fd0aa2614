/*
 * Tracks a named group of file tasks with a shared status, byte totals and a listener. Its place
 * in a queue comes from compareProgress, which falls back to the highest priority and largest
 * expected size among the files, both read under the fileTasks lock.
 */
package com.oplus.rensalia.download.engine.config

import app.callback.TransferListener
import com.oplus.rensalia.downloadmanager.data.DownloadStatus

internal class GroupDownloadTask(val groupName: String) {

    var priority = 0

    @Volatile
    var status: DownloadStatus = DownloadStatus.NONE

    var listener: TransferListener? = null

    var createdTime = 0L
    var updatedTime = 0L

    // sub tasks
    val fileTasks = ArrayList<FileDownloadTask>()

    @Volatile
    var totalBytes = 0L

    @Volatile
    var downloadedBytes = 0L

    @Volatile
    var sizeRange: Pair<Long, Long> = Pair(0L, 0L)

    fun copyFileTasks(): ArrayList<FileDownloadTask> {
        val fileTasks = ArrayList<FileDownloadTask>()
        synchronized(this.fileTasks) {
            fileTasks.addAll(this.fileTasks)
        }
        return fileTasks
    }

    /**
     * Positive means this group goes first. Group priority wins; without it, groups compare by
     * their files' highest priority, and when neither has one, the group whose largest file is
     * smaller goes first.
     */
    fun compareProgress(other: GroupDownloadTask?): Int {
        if (other == null) {
            return 1
        }
        return if (other.priority <= 0) {
            if (priority > 0) {
                return 1
            }
            val own = aggregateProgress()
            val another = other.aggregateProgress()
            if (another.first <= 0) {
                if (own.first <= 0) {
                    another.second.compareTo(own.second)
                } else {
                    1
                }
            } else {
                if (own.first <= 0) {
                    -1
                } else {
                    own.first.compareTo(another.first)
                }
            }
        } else {
            if (priority > 0) {
                priority.compareTo(other.priority)
            } else {
                -1
            }
        }
    }

    /**
     * Drops only SUCCESS and FAIL files and reports whether any were removed.
     */
    fun removeDownloaded(): Boolean = synchronized(fileTasks) {
        fileTasks.removeAll { t -> t.status == DownloadStatus.SUCCESS || t.status == DownloadStatus.FAIL }
    }

    /**
     * Gives the highest file priority and the largest expected file size, or (0, 0) for an empty
     * group.
     */
    fun aggregateProgress(): Pair<Int, Long> {
        var priority = 0
        var maxSize = 0L
        synchronized(fileTasks) {
            fileTasks.forEach { t ->
                if (priority < t.priority) priority = t.priority
                if (maxSize < t.expectFileSize) maxSize = t.expectFileSize
            }
        }
        return Pair(priority, maxSize)
    }

    /**
     * Checks a copy so the lock is released first; an empty group counts as complete.
     */
    fun allFilesComplete(): Boolean {
        return copyFileTasks().all { it.status.isComplete() }
    }

    fun isCanceled(): Boolean {
        return status == DownloadStatus.CANCELED
    }

    override fun toString() = "Group[$groupName, $priority]"

    companion object
}
