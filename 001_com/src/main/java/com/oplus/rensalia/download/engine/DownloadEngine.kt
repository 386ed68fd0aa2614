/*
 * Declares what the download engine offers: cache lookup and removal for a single file, pruning of
 * old downloads, starting, querying and removing download groups, and clearing all tasks.
 * DownloadEngineManager implements it by delegating to DownloadEngineManagerImpl.
 */
package com.oplus.rensalia.download.engine

import app.callback.TransferListener
import app.callback.TransferNotifier
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import app.download.task.TaskInfo

internal interface DownloadEngine {
    fun removeFileCache(version: Int, fileId: String)
    fun getCacheSize(version: Int, fileId: String): Long
    fun clearOldDownloadFiles()
    fun startGroupDownload(
        info: TaskInfo,
        groupDownloadListener: TransferListener,
        fileDownloadListener: TransferNotifier
    )
    fun clearAllTasks()
    fun getGroupStatus(name: String): DownloadStatus
    /**
     * Returns the unit ids of the given files whose caches were cleared.
     */
    fun removeFilesNotInGroup(groupName: String, fileList: List<AIFile>): List<Int>
    fun removeGroup(
        groupName: String,
        cancelTask: Boolean,
        clearCache: Boolean,
        onCompleted: (() -> Unit)?
    )
}
