/*
 * Routes download state for file tasks and group tasks to their callbacks and listeners. Each
 * notification is posted as a coroutine on DownloadDispatcherScope.DOWNLOAD_DISPATCHER rather than
 * run on the caller's thread. The companion functions each forward one event for a single file or
 * group. dispatchWhenStartDownload replays the current status of a group and all of its file
 * tasks. failFileTaskAndGroups fails every task that shares a file key and removes those tasks
 * from TaskManager, then fails and removes the groups whose files are all complete. TaskManager is
 * injected lazily through Koin, so it is first resolved when failFileTaskAndGroups reads it.
 */
package com.oplus.rensalia.download.engine.manager

import com.oplus.rensalia.base.thread.DownloadDispatcherScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.FileDownloadTask
import com.oplus.rensalia.download.engine.config.GroupDownloadTask
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 任务的下载状态在源头进行转发管理
 */
class StateDispatcher : KoinComponent {
    /**
     * Koin resolves this only on the first read of value; failFileTaskAndGroups is the only
     * reader.
     */
    private val taskManager: Lazy<TaskManager> = inject()

    /**
     * 按当前状态分发组内各文件及组本身的回调
     */
    internal fun dispatchWhenStartDownload(groupTask: GroupDownloadTask) {
        // The whole replay runs in one launched coroutine, after this function has returned: all
        // file callbacks first, then the single group listener call.
        DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
            // A file task whose status matches no branch below, for example SUCCESS, gets no
            // callback.
            groupTask.copyFileTasks().forEach { fileTask: FileDownloadTask ->
                if (fileTask.status == DownloadStatus.CONNECTING) {
                    fileTask.callback?.notifyPause(
                        fileTask.fileVersion,
                        fileTask.fileId
                    )
                } else if (fileTask.status == DownloadStatus.DOWNLOADING) {
                    fileTask.callback?.notifyError(
                        fileTask.fileVersion,
                        fileTask.fileId
                    )
                } else if (fileTask.status == DownloadStatus.CANCELED) {
                    fileTask.callback?.notifyStart(
                        fileTask.fileVersion,
                        fileTask.fileId
                    )
                } else if (fileTask.status == DownloadStatus.FAIL) {
                    // The replay passes a fixed 0 as the code rather than a stored error code.
                    fileTask.callback?.notifyStatus(
                        fileTask.fileVersion,
                        0,
                        fileTask.fileId
                    )
                } else if (fileTask.status == DownloadStatus.WAITING) {
                    fileTask.callback?.notifyCancel(
                        fileTask.fileVersion,
                        fileTask.fileId
                    )
                } else if (fileTask.status == DownloadStatus.NONE) {
                    fileTask.callback?.notifyCancel(
                        fileTask.fileVersion,
                        fileTask.fileId
                    )
                }
            }

            //进行GroupTask回调检查
            when (groupTask.status) {
                DownloadStatus.WAITING ->
                    groupTask.listener?.onPrepare()

                DownloadStatus.NONE ->
                    groupTask.listener?.onPrepare()

                DownloadStatus.CONNECTING ->
                    groupTask.listener?.onFinish()

                DownloadStatus.DOWNLOADING ->
                    groupTask.listener?.onStart()

                DownloadStatus.CANCELED ->
                    groupTask.listener?.onCancel()

                // The group failure replay uses code 0 and a null message.
                DownloadStatus.FAIL ->
                    groupTask.listener?.onFail(0, null)

                DownloadStatus.SUCCESS -> {
                    LogUtil.debug(TAG, "dispatchGroupWithStatus:groupTask ${groupTask.groupName} download Success")
                    groupTask.listener?.onSuccess()
                }

            }
        }
    }

    /**
     * Fails all tasks registered under fileTask's file key, then fails each of their groups that
     * qualifies. Callbacks are launched asynchronously, while status changes and removals happen
     * at once on the calling thread.
     */
    internal fun failFileTaskAndGroups(fileTask: FileDownloadTask, errorCode: Int, errorMsg: String?) {
        // Gathers the group name of each failed task so that each affected group is checked
        // afterwards.
        val groupNames: MutableList<String> = ArrayList()
        // With no list registered for the key, the function returns at once, with no status change
        // and no callbacks.
        val files = taskManager.value.getFileTaskList(fileTask.fileKey)
            ?: return

        // If allChunksComplete is false, nothing is marked or removed, groupNames stays empty and
        // the group loop below does nothing.
        if (fileTask.allChunksComplete()) {
            fileTask.status = DownloadStatus.FAIL
            // Each task sharing the key is set to FAIL and gets its own fail callback with the
            // caller's errorCode and errorMsg.
            for (task in files.copyTasks()) {
                groupNames.add(task.groupTaskName)
                task.status = DownloadStatus.FAIL
                dispatchFileFail(task, errorCode, errorMsg)
            }
            // The list is removed only after dispatching, so a second call for the same key stops
            // at the null check above.
            taskManager.value.removeFileTaskList(fileTask.fileKey)
        }

        // distinct handles each group once. For example, names [A, A, B] are checked as A, then B.
        for (groupName in groupNames.distinct()) {
            val groupList = taskManager.value.getAllGroupTasks()[groupName]
            // The group's state is judged from the first task in its list.
            val fileTaskOfGroup = groupList?.firstTask()

            LogUtil.debug(TAG, "onFailFileTask groupTask: $fileTaskOfGroup isComplete: ${fileTaskOfGroup?.allFilesComplete()} isCancel: ${fileTaskOfGroup?.isCanceled()}")

            // A group that is missing from getAllGroupTasks, is canceled, or still has incomplete
            // files is skipped and stays registered.
            if (fileTaskOfGroup == null ||
                fileTaskOfGroup.isCanceled() ||
                !fileTaskOfGroup.allFilesComplete()
            ) {
                continue
            }
            fileTaskOfGroup.status = DownloadStatus.FAIL
            // groupList cannot be null here, because fileTaskOfGroup was non-null. Every task in
            // the group list is failed and notified.
            groupList?.copyTasks()?.let {
                for (group in it) {
                    group.status = DownloadStatus.FAIL
                    dispatchGroupFail(group, errorCode, errorMsg)
                }
            }
            // The group is removed using the first task's groupName, after all of the group's
            // listeners have been scheduled.
            taskManager.value.removeGroup(fileTaskOfGroup.groupName)
        }
    }

    /**
     * The companion functions need no instance. Each one launches a separate coroutine per call,
     * and a null callback or listener makes the call a no-op.
     */
    companion object {

        /**
         * 单个文件下载取消。
         */
        internal fun dispatchFileCancel(fileTask: FileDownloadTask) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                fileTask.callback?.notifyStart(
                    fileTask.fileVersion,
                    fileTask.fileId
                )
            }
        }

        /**
         * 单个文件连接中。
         */
        internal fun dispatchFileConnect(fileTask: FileDownloadTask) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                fileTask.callback?.notifyPause(
                    fileTask.fileVersion,
                    fileTask.fileId
                )
            }
        }

        /**
         * 单个文件下载失败。
         */
        internal fun dispatchFileFail(
            fileTask: FileDownloadTask,
            errorCode: Int,
            errorMsg: String?
        ) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                fileTask.callback?.notifyStatus(
                    fileTask.fileVersion,
                    errorCode,
                    fileTask.fileId
                )
            }
        }

        /**
         * 单个文件下载进度变化。
         */
        internal fun dispatchFileProgress(
            fileTask: FileDownloadTask,
            fullSize: Long,
            offsetSize: Long,
            speed: Long
        ) {
            // Called per progress update, so each update is its own coroutine. The sizes and speed
            // pass through unchanged, and fileId comes before fileVersion here, unlike in the
            // other file callbacks.
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                fileTask.callback?.notifyProgress(
                    fileTask.fileId, fileTask.fileVersion,
                    fullSize, offsetSize, speed
                )
            }
        }

        /**
         * 单个文件开始下载。
         */
        internal fun dispatchFileStart(fileTask: FileDownloadTask) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                fileTask.callback?.notifyError(
                    fileTask.fileVersion,
                    fileTask.fileId
                )
            }
        }

        /**
         * 单个文件下载成功。
         */
        internal fun dispatchFileSuccess(
            fileTask: FileDownloadTask,
            filePath: String,
            fromBreakPoint: Boolean
        ) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                // The final path and the fromBreakPoint flag are forwarded exactly as received.
                fileTask.callback?.notifyRetry(
                    fileTask.fileVersion,
                    fileTask.fileId,
                    filePath, fromBreakPoint
                )
            }
        }

        /**
         * 单个文件等待下载。
         */
        internal fun dispatchFileWait(fileTask: FileDownloadTask) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                fileTask.callback?.notifyCancel(
                    fileTask.fileVersion,
                    fileTask.fileId
                )
            }
        }

        /**
         * 组文件下载取消。
         */
        internal fun dispatchGroupCancel(groupTask: GroupDownloadTask) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                groupTask.listener?.onCancel()
            }
        }

        /**
         * 组文件已开始准备下载
         */
        internal fun dispatchGroupConnect(groupTask: GroupDownloadTask) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                groupTask.listener?.onFinish()
            }
        }

        /**
         * 组文件下载失败。
         */
        internal fun dispatchGroupFail(
            groupTask: GroupDownloadTask,
            errorCode: Int,
            errorMsg: String?
        ) {
            // Unlike the replay in dispatchWhenStartDownload, this forwards the real errorCode and
            // errorMsg.
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                groupTask.listener?.onFail(errorCode, errorMsg)
            }
        }

        /**
         * 组文件下载进度变化。
         */
        internal fun dispatchGroupProgress(
            groupTask: GroupDownloadTask,
            fullSize: Long,
            offsetSize: Long,
            speed: Long
        ) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                // The three values are forwarded as given, with no checks on their range or order.
                groupTask.listener?.onProgress(fullSize, offsetSize, speed)
            }
        }

        /**
         * 组文件开始下载。
         */
        internal fun dispatchGroupStart(groupTask: GroupDownloadTask) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                groupTask.listener?.onStart()
            }
        }

        /**
         * 组文件下载成功。
         */
        internal fun dispatchGroupSuccess(groupTask: GroupDownloadTask) {
            // This log is written on the caller's thread before the launch, whereas
            // dispatchWhenStartDownload logs its SUCCESS case inside the coroutine.
            LogUtil.debug(TAG, "dispatchGroupSuccess:groupTask ${groupTask.groupName} download Success")
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                groupTask.listener?.onSuccess()
            }
        }

        /**
         * 组文件等待下载。
         */
        internal fun dispatchGroupWait(groupTask: GroupDownloadTask) {
            DownloadDispatcherScope.DOWNLOAD_DISPATCHER.launch {
                groupTask.listener?.onPrepare()
            }
        }

        /**
         * Tag shared by the log calls in both the instance methods and the companion functions.
         */
        private const val TAG = "StateDispatcher"
    }
}
