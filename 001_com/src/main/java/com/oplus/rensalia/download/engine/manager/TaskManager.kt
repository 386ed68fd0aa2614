/*
 * Tracks download work for an engine: group task lists and file task lists, each split into
 * waiting and running maps keyed by group name or file key, plus insertion-ordered sets of running
 * and pending chunks. Offering a group files the group into a group list first and then routes
 * each of its file tasks into a file list by file key. Activation moves one entry from a waiting
 * map to its running map. Cancellation marks tasks CANCELED, aborts matching chunks and can notify
 * callbacks on DOWNLOAD_DISPATCHER. Every collection is guarded by synchronizing on itself, and
 * where two locks nest the waiting map is taken before the running map.
 */
package com.oplus.rensalia.download.engine.manager

import com.oplus.rensalia.base.thread.DownloadDispatcherScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.ChunkTask
import com.oplus.rensalia.download.engine.config.FileDownloadTask
import com.oplus.rensalia.download.engine.config.FileTaskList
import com.oplus.rensalia.download.engine.config.GroupDownloadTask
import com.oplus.rensalia.download.engine.config.GroupTaskList
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import kotlinx.coroutines.launch

internal class TaskManager {
    /**
     * These sets are public, but every method here touches them only inside synchronized on the
     * same set object, so outside code should lock the same way.
     */
    val runningChunks = linkedSetOf<ChunkTask>()
    val pendingChunks = linkedSetOf<ChunkTask>()
    private val waitingGroups = hashMapOf<String, GroupTaskList>()
    private val runningGroups = hashMapOf<String, GroupTaskList>()
    val waitingFiles = hashMapOf<String, FileTaskList>()
    val runningFiles = hashMapOf<String, FileTaskList>()

    /**
     * Builds a new map that holds the same FileTaskList objects, so changes to a list show
     * through. Running entries are copied second and win if a key is in both maps. Each map is
     * locked separately, so the result is not one atomic snapshot.
     */
    fun getAllFileTaskLists() : HashMap<String, FileTaskList> {
        val allTaskMap = hashMapOf<String, FileTaskList>()
        synchronized(waitingFiles) {
            waitingFiles.forEach { (t, u) ->
                allTaskMap[t] = u
            }
        }
        synchronized(runningFiles) {
            runningFiles.forEach { (t, u) ->
                allTaskMap[t] = u
            }
        }
        return allTaskMap
    }

    fun getAllGroupTasks() : HashMap<String, GroupTaskList> {
        val allTaskMap = hashMapOf<String, GroupTaskList>()
        synchronized(waitingGroups) {
            waitingGroups.forEach { (t, u) ->
                allTaskMap[t] = u
            }
        }
        synchronized(runningGroups) {
            runningGroups.forEach { (t, u) ->
                allTaskMap[t] = u
            }
        }
        return allTaskMap
    }

    /**
     * Only drops the entry from both maps; task status and chunks are left as they are.
     */
    fun removeFileTaskList(taskId: String) {
        synchronized(waitingFiles) {
            waitingFiles.remove(taskId)
        }
        synchronized(runningFiles) {
            runningFiles.remove(taskId)
        }
    }

    fun removeGroup(name: String) {
        synchronized(waitingGroups) {
            waitingGroups.remove(name)
        }
        synchronized(runningGroups) {
            runningGroups.remove(name)
        }
    }

    /**
     * The caller picks which file map to sweep and this locks it. For each file list, a task of
     * groupName is cancelled only if its file key is not used by another running group. If no
     * other group has an incomplete task in the same list, that file's chunks for groupName are
     * aborted first. Otherwise a task whose chunks are still queued or running is kept. Example: a
     * list holds A's task and B's unfinished task, and A is cancelled with an A chunk running, so
     * A's task is skipped.
     */
    fun cancelFileByGroupName(
        groupName: String,
        fileTaskMap: HashMap<String, FileTaskList>,
        notifyCallBack: Boolean,
        cleanFile: Boolean) {
        synchronized(fileTaskMap) {
            val emptyTaskName = arrayListOf<String>()
            fileTaskMap.forEach { (name, list) ->
                val allTasks = list.copyTasks()
                // Works on a copy so task fields can change without iterating the live list.
                val hasOtherFileTask = allTasks.firstOrNull { it.groupTaskName != groupName && !it.status.isComplete() } != null
                allTasks
                    .filter{
                        // This set is rebuilt for every task and covers running groups only, so
                        // file keys shared only with waiting groups are not excluded.
                        val allTaskIdExceptGroup = getAllTaskIdExceptGroup(groupName)
                        LogUtil.debug(TAG, "allTaskIdExceptGroup: $allTaskIdExceptGroup")
                        !allTaskIdExceptGroup.contains(it.fileKey)
                    }
                    .filter {
                        it.groupTaskName == groupName
                    }.forEach {
                        // Measured before any chunk is cancelled below, so it reflects the state
                        // at the start of this step.
                        val fileTaskUsed = isChunkInUse(it)
                        LogUtil.debug(TAG, "cancelFileByGroupName $it if not other = $hasOtherFileTask or using = $fileTaskUsed")
                        // 没有其他组的未完成任务时，取消该文件的分块任务
                        if (!hasOtherFileTask) {
                            cancelChunkByFileTaskId(it.fileKey, groupName, runningChunks, cleanFile)
                            cancelChunkByFileTaskId(it.fileKey, groupName, pendingChunks, cleanFile)
                        }
                        if (hasOtherFileTask && fileTaskUsed) {
                            return@forEach
                        }
                        it.status = DownloadStatus.CANCELED
                        if (notifyCallBack) {
                            // The callback runs in a coroutine on the dispatcher, not inline under
                            // the map lock.
                            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                                it.callback?.notifyCancel(it.fileVersion, it.fileId)
                            }
                        }
                    }
                list.removeCompleted()
                // Emptiness is read under the list's own tasks lock.
                val isEmpty = synchronized(list.tasks) {
                    list.tasks.isEmpty()
                }
                if (isEmpty) {
                    emptyTaskName.add(name)
                }
            }
            // Removal waits until after the loop because removing from a HashMap during forEach
            // throws ConcurrentModificationException.
            emptyTaskName.forEach { name ->
                fileTaskMap.remove(name)
            }
        }
    }

    /**
     * Marks every task of the group in both maps CANCELED, can fire onCancel, and removes the
     * group. File lists and chunks are not touched here.
     */
    fun cancelGroup(groupName: String, notifyCallBack: Boolean) {
        synchronized(waitingGroups) {
            waitingGroups[groupName]?.copyTasks()?.forEach {
                it.status = DownloadStatus.CANCELED
                LogUtil.debug(TAG, "cancelGroup $it")
                if (notifyCallBack) {
                    DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                        it.listener?.onCancel()
                    }
                }
            }
            waitingGroups.remove(groupName)
        }
        synchronized(runningGroups) {
            runningGroups[groupName]?.copyTasks()?.forEach {
                it.status = DownloadStatus.CANCELED
                LogUtil.debug(TAG, "cancelGroup $it")
                if (notifyCallBack) {
                    DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                        it.listener?.onCancel()
                    }
                }
            }
            runningGroups.remove(groupName)
        }
    }

    /**
     * Flattens each other running group's tasks into their file tasks' keys. The set removes keys
     * that several groups share. Waiting groups are not counted.
     */
    fun getAllTaskIdExceptGroup(groupName: String): Set<String> {
        val allTaskIds = synchronized(runningGroups) {
            val groupTasks = runningGroups.filterKeys { it != groupName }
            groupTasks.flatMap { (_, list) ->
                list.copyTasks().flatMap { task -> task.copyFileTasks().map { it.fileKey } }
            }.toSet()
        }
        LogUtil.debug(TAG, "getAllTaskIdExceptGroup: $allTaskIds")
        return allTaskIds
    }

    /**
     * Matches on file key alone, whatever the group. Unlike cancelChunkByFileTaskId it does not
     * change chunk status or cancel the call.
     */
    fun clearAllChunkTaskByFileTask(fileTask: FileDownloadTask) {
        synchronized(runningChunks) {
            val iterator = runningChunks.iterator()
            while (iterator.hasNext()) {
                if (fileTask.fileKey == iterator.next().fileTaskId) {
                    iterator.remove()
                }
            }
        }
        synchronized(pendingChunks) {
            val iterator = pendingChunks.iterator()
            while (iterator.hasNext()) {
                if (fileTask.fileKey == iterator.next().fileTaskId) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Looks only at running lists, so a list that is still waiting gives null.
     */
    fun getFileTaskList(taskId: String): FileTaskList? {
        return synchronized(runningFiles) {
            runningFiles[taskId]
        }
    }

    /**
     * A chunk counts only if both its file task id and its group name match.
     */
    fun isChunkInUse(fileTask: FileDownloadTask): Boolean {
        val groupName = fileTask.groupTaskName
        val taskId = fileTask.fileKey
        synchronized(runningChunks) {
            if (runningChunks.any { (taskId == it.fileTaskId && groupName == it.groupTaskName) }) {
                return true
            }
        }
        synchronized(pendingChunks) {
            if (pendingChunks.any { (taskId == it.fileTaskId && groupName == it.groupTaskName) }) {
                return true
            }
        }
        return false
    }

    fun addRunningChunk(chunkTask: ChunkTask) {
        synchronized(runningChunks) {
            runningChunks.add(chunkTask)
        }
    }

    /**
     * Only removes the chunk; it is not added to runningChunks here.
     */
    fun removePendingChunk(chunkTask: ChunkTask) {
        synchronized(pendingChunks) {
            pendingChunks.remove(chunkTask)
        }
    }

    /**
     * A new task takes on the status of the first task already in its group or file list, or
     * WAITING if there is none. Example: a second task for a running group copies that group's
     * first-task status instead of starting as WAITING. Running lists use addTask. Waiting lists
     * use insertTask, or a new list is made, reported as position 0.
     */
    fun offerGroupTask(task: GroupDownloadTask) {
        var status = DownloadStatus.WAITING
        var inRunningGroup = false
        synchronized(runningGroups) {
            runningGroups[task.groupName]?.let { groupTaskList ->
                status = groupTaskList.firstTask()?.status ?: DownloadStatus.WAITING
                task.status = status
                val addInPosition = groupTaskList.addTask(task)
                LogUtil.debug(TAG, "offerNewGroupTask $task to running groups - $addInPosition. status = ${task.status}")
                // Skips the waiting-groups step when the group is already running.
                inRunningGroup = true
            }
        }
        // Runs only when the group was not found running in the block above.
        if (!inRunningGroup) synchronized(waitingGroups) {
            val addInPosition = waitingGroups[task.groupName]?.let { groupTasklist ->
                status = groupTasklist.firstTask()?.status ?: DownloadStatus.WAITING
                task.status = status
                groupTasklist.insertTask(task)
            } ?: run {
                task.status = DownloadStatus.WAITING
                waitingGroups[task.groupName] = GroupTaskList(task.groupName).apply {
                    addTask(task)
                }
                0
            }
            LogUtil.debug(TAG, "offerNewGroupTask $task to waiting groups - $addInPosition. status = ${task.status}")
        }
        // Each file task is routed on its own. One already in a running file list leaves through
        // return@forEach, which skips only that file's waiting step.
        val fileTasks = task.copyFileTasks()
        fileTasks.forEach{
            synchronized(runningFiles) {
                runningFiles[it.fileKey]?.let { fileTaskList ->
                    status = fileTaskList.firstTask()?.status ?: DownloadStatus.WAITING
                    it.status = status
                    val addInPosition = fileTaskList.addTask(it)
                    LogUtil.debug(TAG, "offerNewFileTask $it to running files - $addInPosition. status = ${it.status}")
                    return@forEach
                }
            }
            synchronized(waitingFiles) {
                val addInPosition = waitingFiles[it.fileKey]?.let { fileTaskList ->
                    status = fileTaskList.firstTask()?.status ?: DownloadStatus.WAITING
                    it.status = status
                    fileTaskList.insertTask(it)
                } ?: run {
                    it.status = DownloadStatus.WAITING
                    waitingFiles[it.fileKey] = FileTaskList(it.fileKey).apply {
                        addTask(it)
                    }
                    0
                }
                LogUtil.debug(TAG, "offerNewFileTask $it to waiting files - $addInPosition. status = ${it.status}")
            }
        }
    }

    /**
     * Collects every running or waiting group whose first task has strictly lower priority than
     * the new task, counting an empty list as -1. Example: with running priority 1, waiting
     * priority 5 and a new task of 3, only the priority-1 group is collected. Those groups are
     * cancelled without notification. The new task is offered next, then each displaced task goes
     * back in after removeDownloaded, so its file tasks queue behind the new one's.
     */
    fun offerHigherPriorityGroupTask(task: GroupDownloadTask) {
        // 指将比该任务优先级低的任务取消
        val lowPriorityTaskList = arrayListOf<GroupTaskList>()
        synchronized(runningGroups) {
            runningGroups.forEach { (_, list) ->
                val groupTaskPriority = list.firstTask()?.priority ?: -1
                if (groupTaskPriority < task.priority) {
                    lowPriorityTaskList.add(list)
                }
            }
        }
        synchronized(waitingGroups) {
            waitingGroups.forEach { (_, list) ->
                val groupTaskPriority = list.firstTask()?.priority ?: -1
                if (groupTaskPriority < task.priority) {
                    lowPriorityTaskList.add(list)
                }
            }
        }
        if (lowPriorityTaskList.isNotEmpty()) {
            LogUtil.info(TAG, "offerNewGroupTask: higher priority task:${task.groupName},relate files:" +
                "${task.copyFileTasks().map { it.fileKey }.toTypedArray().contentToString()},cancel low priority:" +
                "${lowPriorityTaskList.map { it.groupName }.toTypedArray().contentToString()}")
            lowPriorityTaskList.forEach { lowPriorityTask ->
                cancelGroup(lowPriorityTask.groupName, false)
            }
        }
        // Must come before the re-offers so the new task's file tasks are placed first in shared
        // file lists.
        offerGroupTask(task) // 保证任务先加入在文件任务
        if (lowPriorityTaskList.isNotEmpty()) {
            // 篇排判断后将剩下的加入
            lowPriorityTaskList.forEach { groupTaskList ->
                groupTaskList.copyTasks().forEach {
                    LogUtil.info(TAG, "offerNewGroupTask filter result:${it.removeDownloaded()}")
                    offerGroupTask(it)
                }
            }
        }
    }

    /**
     * Holds the waiting lock while taking the running lock, so the list is never in neither map.
     * Returns null if the key is not waiting, even if it is already running.
     */
    fun activateFileTask(taskId: String): FileTaskList? {
        synchronized(waitingFiles) {
            val fileTaskList = waitingFiles.remove(taskId) ?: return null
            synchronized(runningFiles) {
                runningFiles[fileTaskList.taskId] = fileTaskList
            }
            return fileTaskList
        }
    }

    /**
     * Picks the waiting group whose first task has the greatest priority, skipping empty lists.
     * Example: priorities 2 and 7 mean the 7 group moves to running. On a tie the first one met in
     * HashMap order wins, because the compare is strict.
     */
    fun activateHighestPriorityGroup(): GroupTaskList? {
        synchronized(waitingGroups) {
            var highestPriority = Int.MIN_VALUE
            var toBeActivatedName: String? = null
            waitingGroups.forEach { (name, groupTaskList) ->
                val priority = groupTaskList.firstTask()?.priority ?: return@forEach
                if (priority > highestPriority) {
                    highestPriority = priority
                    toBeActivatedName = name
                }
            }
            // Gives null when every waiting list is empty or none exist.
            val activatedName = toBeActivatedName ?: return null
            val toBeActivatedTaskList = waitingGroups.remove(activatedName) ?: return null
            synchronized(runningGroups) {
                runningGroups[activatedName] = toBeActivatedTaskList
            }
            return toBeActivatedTaskList
        }
    }

    companion object {
        private const val TAG = "TaskManager"

        /**
         * In the companion object, so it works on whatever set is passed and locks that set.
         */
        fun cancelChunkByFileTaskId(fileTaskId: String,
                                    groupName: String,
                                    chunkSet: LinkedHashSet<ChunkTask>,
                                    cleanFile: Boolean) {
            synchronized(chunkSet) {
                LogUtil.debug(TAG, "cancelChunkByFileTaskId set: $chunkSet")
                // First marks each matching chunk, cancels its call and clears it; then removes
                // them in a second pass, because removing inside forEach would throw
                // ConcurrentModificationException.
                chunkSet.forEach {
                    if (it.fileTaskId == fileTaskId && groupName == it.groupTaskName) {
                        LogUtil.debug(TAG, "cancelChunkByFileTaskId fileTask: $it")
                        // The enabled flag takes the cleanFile argument.
                        it.enabled = cleanFile
                        it.status = DownloadStatus.CANCELED
                        it.call?.cancel()
                        it.call = null
                    }
                }
                chunkSet.removeAll {
                    it.fileTaskId == fileTaskId && groupName == it.groupTaskName
                }
            }
        }
    }
}
