/*
 * Re-queues waiting file downloads after a network type becomes available. It snapshots the task
 * manager's running files and keeps only tasks that are not canceled, not complete, in WAITING,
 * and whose allowed networks now match. For each of these it drops the wait deadline and the old
 * chunk tasks, then rebuilds the chunks either from the stored cache or from scratch. Each rebuilt
 * chunk is registered as running, and a chunk download is launched while fewer than
 * maxParallelCount chunks are pending.
 */
package com.oplus.rensalia.download.engine

import com.oplus.rensalia.base.thread.DownloadThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.FileTaskList
import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.download.engine.manager.NetworkManager
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import java.util.HashMap
import kotlinx.coroutines.launch

internal class RetryWaitingTasksRunnable(
    private val impl: DownloadEngineManagerImpl,
    private val networkType: InternetType,
) : Runnable {
    override fun run() {
        LogUtil.debug("DownloadEngineManagerImpl", "retryWaitingTasksOnNetworkAvailable: availableType=$networkType")
        val taskManager = impl.taskManager

        // copy
        val runningFilesCopy = HashMap<String, FileTaskList>()
        // Copies the map under its lock, so the loop below runs without holding that lock while
        // the task manager keeps changing runningFiles.
        synchronized(taskManager.runningFiles) {
            taskManager.runningFiles.forEach {
                runningFilesCopy[it.key] = it.value
            }
        }

        // iterate runningFiles
        for ((fileKey, taskList) in runningFilesCopy) {
            val fileTask = taskList.firstTask() ?: continue
            if (fileTask.isCanceled()) {
                continue
            }

            if (fileTask.status.isComplete()) {
                continue
            }

            // check if the network match
            val matchResult = NetworkManager.checkAllowedNetworks(impl.networkManager, fileTask.allowedNetworks)
            // The first value of the pair decides the match; a task is skipped unless it matches
            // and is WAITING, so running or failed tasks are not touched here.
            if (!matchResult.first || fileTask.status != DownloadStatus.WAITING) {
                LogUtil.debug(
                    "DownloadEngineManagerImpl",
                    "retryWaitingTasksOnNetworkAvailable: fileTask $fileKey network not match, " +
                            "allows=${fileTask.allowedNetworks}"
                )
                continue
            }

            // drop the task's entry from the network manager's cache
            val networkManager = impl.networkManager
            synchronized(networkManager.waitDeadlines) {
                // The task's fileKey entry is removed from waitDeadlines under that map's lock
                // before its chunks are rebuilt.
                networkManager.waitDeadlines.remove(fileTask.fileKey)
            }

            // refresh fileTask in the task manager
            taskManager.clearAllChunkTaskByFileTask(fileTask)
            val cache = impl.fileStore.getCache(fileTask.fileVersion, fileTask.fileId)
            // check if the file is waiting for download
            if (fileTask.status == DownloadStatus.WAITING || fileTask.status == DownloadStatus.FAIL) {
                LogUtil.debug(
                    "DownloadEngineManagerImpl",
                    "retryWaitingTasksOnNetworkAvailable: retry fileTask ${fileTask.fileKey}," +
                            " status=${fileTask.status}"
                )
                // Resumes from the stored cache only when a cache exists, the task is resumable
                // and matchesCache accepts it; otherwise chunks are created afresh at the task's
                // priority.
                val chunkTasks = if (cache != null && fileTask.resumable &&
                    fileTask.matchesCache(cache)
                ) {
                    fileTask.loadChunkTasks(cache, fileTask.priority)
                } else {
                    fileTask.createChunkTasks(fileTask.priority)
                }
                for (chunk in chunkTasks) {
                    // check if the chunk is waiting for download
                    if (chunk.status == DownloadStatus.WAITING || chunk.status == DownloadStatus.FAIL) {
                        // Failed chunks are reset to WAITING; chunks in any other status are
                        // neither added nor launched.
                        chunk.status = DownloadStatus.WAITING
                        taskManager.addRunningChunk(chunk)
                        LogUtil.debug(
                            "DownloadEngineManagerImpl",
                            "retryWaitingTasksOnNetworkAvailable: offer chunkTask $chunk"
                        )
                        // Example: with maxParallelCount 3 and 3 pending chunks, no download is
                        // launched, but the chunk stays registered through addRunningChunk.
                        val isPending = synchronized(taskManager.pendingChunks) {
                            taskManager.pendingChunks.size < impl.maxParallelCount
                        }
                        if (isPending) {
                            DownloadThreadScope.DOWNLOAD.launch {
                                impl.downloadChunk()
                            }
                        }
                    }
                }
            }
        }
    }
}
