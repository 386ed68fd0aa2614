/*
 * Implements DownloadEngine as a thin front that passes callers' requests to a
 * DownloadEngineManagerImpl, which Koin resolves on first use. startGroupDownload turns each file
 * of a TaskInfo into a FileDownloadTask and orders those tasks by download priority inside one
 * GroupDownloadTask. It then posts a GroupDownloadRunnable to the impl's task handler.
 * clearAllTasks and removeGroup are also posted to that handler. The cache and status queries read
 * the impl's fileStore and taskManager directly on the caller's thread.
 */
package com.oplus.rensalia.download.engine

import android.content.Context
import app.callback.TransferListener
import app.callback.TransferNotifier
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.FileDownloadTask
import com.oplus.rensalia.download.engine.config.GroupDownloadTask
import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import java.io.File
import app.unit2.AiModelList
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.storage.FileUtil2
import app.download.task.TaskInfo

internal class DownloadEngineManager(context: Context) : DownloadEngine, KoinComponent {
    private val implLazy: Lazy<DownloadEngineManagerImpl> = inject()

    private fun getImpl(): DownloadEngineManagerImpl = implLazy.value

    private val downloadDir = "${context.filesDir.absolutePath}${File.separator}Download"

    override fun removeFileCache(version: Int, fileId: String) {
        getImpl().clearFileCache(version, fileId)
    }

    override fun getCacheSize(version: Int, fileId: String): Long {
        val implEngine = getImpl()
        // Sums the cache for that version and file id; a missing cache entry yields 0.
        return implEngine.fileStore.getCache(version, fileId)?.totalCache() ?: 0
    }

    override fun clearOldDownloadFiles() {
        val implEngine = getImpl()
        val downloadFolder = "${implEngine.context.filesDir.absolutePath}${File.separator}Download"
        val downloadDir = File(downloadFolder)
        // There is nothing to prune when the folder was never created or the path is a plain file.
        if (!downloadDir.exists() || !downloadDir.isDirectory) {
            LogUtil.debug("DownloadEngineManagerImpl", "clearOldDownloadFiles: download directory does not exist")
            return
        }
        // The cut-off is now minus 604,800,000 ms, and both the folder and the cut-off go to
        // FileUtil2.deleteOldFiles.
        val keepTimestamp = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L // 7 days
        FileUtil2.deleteOldFiles(downloadDir, keepTimestamp)
    }

    override fun startGroupDownload(
        info: TaskInfo,
        groupDownloadListener: TransferListener,
        fileDownloadListener: TransferNotifier
    ) {
        val impl = getImpl()
        val groupName = info.groupName
        val fileCallbackMap = HashMap<String, FileDownloadTask>()
        info.files.forEach { file ->
            val fileId = file.unitId.toString()
            val fileVersion = file.unitVersion.toInt()
            // Uses the URL mapped to this unit id in downloadUrlMap when there is one, else the
            // file's own fileUrl.
            val highSpeedUrl = info.downloadUrlMap[file.unitId] ?: file.fileUrl
            LogUtil.debug("DownloadManager", "${file.unitId} use highSpeedUrl")
            // An empty file name falls back to unit id and version, so unit 42 version 3 gives
            // 42-3.
            val fileName = file.fileName.ifEmpty {
                "${file.unitId}-${file.unitVersion}"
            }
            val allowedNetworks = arrayListOf(InternetType.WIFI)
            val fileSize = file.fileSize
            val sha256 = file.fileHash
            val customTypes = info.allowedTypes
            allowedNetworks.addAll(customTypes)
            allowedNetworks.distinct()

            // calculate connection timeout
            val maxTimeout = if (longTimeoutNames.contains(info.groupName)) {
                60 * 1000L
            } else {
                5 * 1000L
            }

            val priority = info.priority

            val downloadTask = FileDownloadTask(
                downloadUrl = highSpeedUrl,
                parentDir = downloadDir,
                fileName = fileName,
            )
            // Without a file id, the name up to its first dot is used, so model.tar.gz becomes
            // model, while a name with no dot is kept whole.
            if (fileId.isEmpty()) {
                val suffix = fileName.indexOf(".")
                val nameWithoutSuffix = if (suffix > -1) {
                    fileName.substring(0, suffix)
                } else {
                    fileName
                }
                downloadTask.fileId = nameWithoutSuffix
            } else {
                downloadTask.fileId = fileId
            }

            downloadTask.fileVersion = fileVersion
            downloadTask.expectFileSize = fileSize
            downloadTask.tag = sha256
            downloadTask.resumable = true
            // set chunk count: >128MB ~ 256MB ==> 2
            //                  >256MB ~ 512MB ==> 4
            //                  >512MB ~ 1G    ==> 5
            //                  >1G    ~ 2G    ==> 6
            //                  >2G    ~ 3G    ==> 8
            //                  >3G            ==> 10
            downloadTask.chunkCount = when {
                // Worked example: a 300 MB file is above 256 MB and at most 512 MB, so it gets 4
                // chunks; a file of exactly 128 MB still gets 1.
                fileSize <= 128 * 1024 * 1024L -> 1
                fileSize <= 256 * 1024 * 1024L -> 2
                fileSize <= 512 * 1024 * 1024L -> 4
                fileSize <= 1024 * 1024 * 1024L -> 5
                fileSize <= 2048 * 1024 * 1024L -> 6
                fileSize <= 3072 * 1024 * 1024L -> 8
                else -> 10
            }
            downloadTask.priority = priority
            downloadTask.callback = fileDownloadListener
            downloadTask.retryCount = 0
            downloadTask.errorCode = info.retryTime
            downloadTask.paused = false
            downloadTask.allowedNetworks.addAll(allowedNetworks)
            downloadTask.speedSampleBytes = info.progressFreq
            downloadTask.startTime = maxTimeout
            // Tasks are keyed by fileKey, so a later file with the same key replaces an earlier
            // one and only one task per key reaches the group.
            fileCallbackMap[downloadTask.fileKey] = downloadTask
        }
        val createTime = info.progressFreq
        val priority = info.priority
        val busTask = GroupDownloadTask(groupName)
        busTask.priority = priority
        fileCallbackMap.forEach {
            val fileTask = it.value
            synchronized(busTask.fileTasks) {
                if (!busTask.fileTasks.contains(fileTask)) {
                    // insert before the first task that compares lower, or at the end if none does
                    var insertIndex = -1
                    // A task that compares equal to every existing one never gets cmp > 0, so it
                    // is appended; equal-priority tasks therefore keep the HashMap's iteration
                    // order.
                    for (i in busTask.fileTasks.indices) {
                        val f = busTask.fileTasks[i]
                        val cmp = fileTask.compareDownloadPriority(f)
                        if (cmp > 0) {
                            insertIndex = i
                            break
                        }
                    }
                    if (insertIndex < 0) {
                        insertIndex = busTask.fileTasks.size
                    }
                    // set group name
                    fileTask.groupTaskName = busTask.groupName
                    busTask.fileTasks.add(insertIndex, fileTask)
                } else {
                    busTask.fileTasks.indexOf(fileTask)
                }
            }
        }
        busTask.listener = groupDownloadListener
        busTask.createdTime = createTime
        // Group setup runs later on impl.taskHandler, the handler clearAllTasks and removeGroup
        // also post to, so this method returns before any download starts.
        impl.taskHandler.post(GroupDownloadRunnable(busTask, impl))
    }

    override fun clearAllTasks() {
        val impl = getImpl()
        impl.taskHandler.post { impl.clearAllTasks() }
    }

    override fun removeFilesNotInGroup(
        groupName: String,
        fileList: List<AIFile>,
    ): List<Int> {
        val impl = getImpl()
        val allTaskFileIds = impl.taskManager.getAllTaskIdExceptGroup(groupName)
        // Files still owned by another group's task are kept: if unit 5 version 2 belongs to one,
        // buildId(2, "5") is in allTaskFileIds and that file is neither cleared nor returned.
        val canRemoveFileList = fileList.filter {
            !allTaskFileIds.contains(FileDownloadTask.buildId(it.unitVersion.toInt(), it.unitId.toString()))
        }
        val unitIds = mutableListOf<Int>()
        canRemoveFileList.forEach {
            val taskId = it.unitId.toString()
            val version = it.unitVersion.toInt()
            // For each file no other group uses, both the file cache and the fileStore's removed
            // record are cleared; an empty fileList returns an empty list.
            impl.clearFileCache(version, taskId)
            LogUtil.debug("DownloadEngineManagerImpl", "clearFileRemovedCache task id: $taskId, version: $version")
            impl.fileStore.clearRemoved(version, taskId)
            unitIds.add(it.unitId)
        }
        LogUtil.debug(
            "DownloadEngineManagerImpl", "clearCacheAndRemovedCacheIfNeed groupName: $groupName," +
                    "allTaskFileIds: $allTaskFileIds, unitIds: $unitIds"
        )
        return unitIds
    }

    override fun getGroupStatus(name: String): DownloadStatus {
        val task = getImpl().taskManager.getAllGroupTasks()[name]
        // A group's status is taken from its first task; an unknown group, or one with no first
        // task, reports NONE.
        return task?.firstTask()?.status ?: DownloadStatus.NONE
    }

    override fun removeGroup(
        groupName: String,
        cancelTask: Boolean,
        clearCache: Boolean,
        onCompleted: (() -> Unit)?
    ) {
        val impl = getImpl()
        // Removal is deferred to impl.removeGroup on the task handler, and any use of onCompleted
        // happens there.
        impl.taskHandler.post(GroupActionRunnable(impl, groupName, cancelTask, clearCache, onCompleted))
    }

    companion object {
        /**
         * Built once, with ai_settings first and then every name in AiModelList.modelNames; it is
         * read only by the timeout choice in startGroupDownload.
         */
        private val longTimeoutNames =
            mutableListOf("ai_settings").apply {
                addAll(AiModelList.modelNames)
            }
    }
}
