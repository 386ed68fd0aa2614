/*
 * Schedules chunked HTTP downloads for groups of files and turns each chunk's lifecycle into
 * file-level and group-level status events. run() takes groups from TaskManager by priority,
 * builds or restores each file's chunk list from FileCacheStore, queues the chunks in
 * runningChunks and launches downloadChunk workers on DownloadThreadScope.DOWNLOAD, up to
 * maxParallelCount. Each worker moves a chunk into pendingChunks, probes the file size when it is
 * unknown, follows a 302 and streams the body through DownloadExecutor.writeChunk. It then hands
 * the outcome to the onStart, onProgress, onSuccess, onCanceled and onFail handlers, which persist
 * progress and dispatch through StateDispatcher. Chunks blocked or broken by the network wait on
 * taskHandler for a delayed retry or a connectivity callback. The queues and task lists are shared
 * by the poll loop, the workers and the handler thread, so access to them is wrapped in
 * synchronized blocks.
 */
package com.oplus.rensalia.download.engine

import android.content.Context
import android.os.Handler
import com.oplus.rensalia.base.thread.AIDownloadHandlerThread
import com.oplus.rensalia.base.thread.DownloadThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.config.ChunkTask
import com.oplus.rensalia.download.engine.config.FileDownloadTask
import com.oplus.rensalia.download.engine.config.GroupDownloadTask
import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.download.engine.manager.NetworkManager
import com.oplus.rensalia.download.engine.manager.StateDispatcher
import com.oplus.rensalia.download.engine.manager.TaskManager
import com.oplus.rensalia.download.engine.store.FileCacheStore
import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import app.net.retry.RetryingHttpClient
import download.transfer.DownloadExecutor
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * run() is the task poll loop. taskManager and fileStore come from Koin through inject(), which
 * resolves them lazily on first access.
 */
internal class DownloadEngineManagerImpl(
    val context: Context
) : Runnable, KoinComponent {

    /**
     * The Kotlin getter of a property named taskManager would compile to getTaskManager(), which
     * clashes with the explicit getTaskManager() below. Renaming the JVM getter avoids that clash,
     * and the same is done for the other annotated properties.
     */
    @get:JvmName("readTaskManager")
    val taskManager: TaskManager by inject()

    /**
     * Created with the context on first use. waitDeadlines and listeners, which this class locks
     * and edits, live on this instance.
     */
    @get:JvmName("readNetworkManager")
    val networkManager: NetworkManager by lazy {
        NetworkManager(context)
    }
    /**
     * Created lazily and reached through getStateDispatcher(). Most dispatches in this class call
     * StateDispatcher's companion functions directly; failFileTaskAndGroups is called on this
     * instance.
     */
    @get:JvmName("readStateDispatcher")
    val stateDispatcher: StateDispatcher by lazy {
        StateDispatcher()
    }
    /**
     * Points at the DownloadExecutor object. Every request, chunk write and response close in this
     * class goes through it.
     */
    @get:JvmName("readDownloadExecutor")
    private val downloadExecutor: DownloadExecutor by lazy {
        DownloadExecutor
    }

    /**
     * Delayed retries and connectivity callbacks are posted here, so they run on that handler's
     * thread rather than on a download worker.
     */
    val taskHandler: Handler by lazy {
        AIDownloadHandlerThread.handler
    }

    /**
     * Built once on first use and shared by the size probe, redirects and every ranged chunk
     * request.
     */
    private val defaultClient: OkHttpClient by lazy {
        val holder = RetryingHttpClient()
        // If the holder already has a client, that client is returned. Otherwise one is built with
        // connection-failure retry, 30-second connect, read and write timeouts and the
        // RetryInterceptor, then stored on the holder.
        synchronized(holder) {
            var client = holder.client
            if (client == null) {
                client = OkHttpClient.Builder().retryOnConnectionFailure(true)
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(RetryingHttpClient.RetryInterceptor())
                    .build()
                holder.client = client
            }
            client
        }
    }
    @get:JvmName("readFileStore")
    val fileStore: FileCacheStore by inject()
    /**
     * Starts false. run() sets it back to false in its finally block, whether the loop ends with
     * break or with an exception.
     */
    val taskPollRunning: AtomicBoolean by lazy {
        AtomicBoolean(false)
    }
    /**
     * Caps how many pending chunks may exist before run() stops launching new workers. For
     * example, 8 available processors give 16.
     */
    val maxParallelCount by lazy { Runtime.getRuntime().availableProcessors() * 2 }

    companion object {
        internal const val TAG = "DownloadEngineManagerImpl"
    }

    /**
     * These accessors return the properties whose JVM getters were renamed above, so callers in
     * both Kotlin and Java keep the getX() names.
     */
    fun getFileStore(): FileCacheStore {
        return fileStore
    }

    fun getDownloadExecutor(): DownloadExecutor {
        return downloadExecutor
    }

    fun getNetworkManager(): NetworkManager {
        return networkManager
    }

    fun getStateDispatcher(): StateDispatcher {
        return stateDispatcher
    }

    fun getTaskManager(): TaskManager {
        return taskManager
    }

    /**
     * Called by a worker just before it sends the first request for a chunk. It marks the chunk
     * CONNECTING and persists the chunk's progress in every case.
     */
    private fun onConnectChunkTask(task: FileDownloadTask, chunk: ChunkTask) {
        LogUtil.debug(TAG, "onConnectChunkTask $chunk")
        chunk.status = DownloadStatus.CONNECTING
        val groupNames = mutableListOf<String>()
        // Only a file that has not started yet (NONE or WAITING) moves to CONNECTING and raises
        // file-connect events. A file already downloading is only persisted, so a second chunk
        // connecting does not send its state back.
        if (task.status == DownloadStatus.NONE || task.status == DownloadStatus.WAITING) {
            task.status = DownloadStatus.CONNECTING
            getFileStore().put(task.saveChunkProgress(chunk))
            // A file key can have several FileDownloadTask entries, one per requesting group. Each
            // copy gets CONNECTING and its own event, and each copy's group name is collected for
            // the group pass.
            taskManager.getFileTaskList(chunk.fileTaskId)?.copyTasks()?.forEach { fileTask ->
                groupNames.add(fileTask.groupTaskName)
                fileTask.status = DownloadStatus.CONNECTING
                StateDispatcher.dispatchFileConnect(fileTask)
            }
        } else {
            getFileStore().put(task.saveChunkProgress(chunk))
        }
        // Several copies can name the same group, so distinct() makes one pass per group. Only
        // groups still in NONE or WAITING are promoted.
        groupNames.distinct().forEach { groupName ->
            taskManager.getAllGroupTasks()[groupName]?.copyTasks()?.forEach { groupTask ->
                if (groupTask.status == DownloadStatus.NONE || groupTask.status == DownloadStatus.WAITING) {
                    groupTask.status = DownloadStatus.CONNECTING
                    StateDispatcher.dispatchGroupConnect(groupTask)
                }
            }
        }
    }

    /**
     * Passed to writeChunk as its start callback. The chunk becomes DOWNLOADING and is persisted
     * first, and file and group promotion follow the connect logic.
     */
    private fun onStartChunkTask(fileTask: FileDownloadTask, chunkTask: ChunkTask) {
        chunkTask.status = DownloadStatus.DOWNLOADING
        getFileStore().put(fileTask.saveChunkProgress(chunkTask))
        val groupNames = mutableListOf<String>()
        val taskList = taskManager.getFileTaskList(chunkTask.fileTaskId)
        taskList?.let {
            // Unlike the connect step, CONNECTING is also promoted here, so a file moves
            // NONE/WAITING to CONNECTING to DOWNLOADING and each event fires once per transition.
            if (fileTask.status == DownloadStatus.NONE || fileTask.status == DownloadStatus.WAITING || fileTask.status == DownloadStatus.CONNECTING) {
                fileTask.status = DownloadStatus.DOWNLOADING
                getFileStore().put(fileTask.saveChunkProgress(chunkTask))
                it.copyTasks().forEach { fileTask1 ->
                    groupNames.add(fileTask1.groupTaskName)
                    fileTask1.status = DownloadStatus.DOWNLOADING
                    StateDispatcher.dispatchFileStart(fileTask1)
                }
            }
        }
        // Groups are promoted only from NONE, WAITING or CONNECTING. A group already DOWNLOADING
        // or complete is left alone and gets no start event.
        groupNames.distinct().forEach { groupName ->
            taskManager.getAllGroupTasks()[groupName]?.copyTasks()?.forEach { groupTask ->
                if (groupTask.status == DownloadStatus.NONE || groupTask.status == DownloadStatus.WAITING || groupTask.status == DownloadStatus.CONNECTING) {
                    groupTask.status = DownloadStatus.DOWNLOADING
                    StateDispatcher.dispatchGroupStart(groupTask)
                }
            }
        }
    }

    /**
     * Passed to writeChunk as its progress callback, so it may run once per write. Throttling
     * keeps store writes and dispatches to one per interval per file and one per interval per
     * group.
     */
    private fun onProgressChunkTask(fileTask: FileDownloadTask, chunkTask: ChunkTask) {
        chunkTask.status = DownloadStatus.DOWNLOADING
        val groupNames = mutableListOf<String>()
        if (fileTask.status == DownloadStatus.NONE || fileTask.status == DownloadStatus.WAITING || fileTask.status == DownloadStatus.CONNECTING) {
            fileTask.status = DownloadStatus.DOWNLOADING
        }
        fileTask.apply {
            // speedSampleTime holds the time of the last file report, and speedSampleBytes holds
            // the report interval in milliseconds.
            val elapsed = System.currentTimeMillis() - speedSampleTime
            // 按文件大小确定进度上报间隔
            if (speedSampleBytes <= 0L) {
                val size = if (actualFileSize > 0L) actualFileSize else expectFileSize
                // For example, a known size of 50,000,000 bytes gives 500 ms, while 200,000,000
                // bytes or an unknown size of 0 gives 1000 ms. The value is computed only while
                // speedSampleBytes is not positive, then reused.
                speedSampleBytes = if (size <= 134217728L && size > 0L) 500L else 1000L
            }
            // The timestamp moves only when a report is sent. Calls between reports just
            // accumulate elapsed time.
            val needUpdate = elapsed >= speedSampleBytes
            if (needUpdate) {
                speedSampleTime = System.currentTimeMillis()
            }
            if (needUpdate) {
                getFileStore().put(saveChunkProgress(chunkTask))
                // This return leaves the whole method, so a file whose task list is already gone
                // also skips group reporting.
                val taskList = taskManager.getFileTaskList(chunkTask.fileTaskId) ?: return
                // up is the number of bytes already cached for this file and down is its known
                // total size. Both are sent unchanged to every copy.
                val up = getOrCreateCache().totalCache()
                val down = actualFileSize
                val speed = calcSpeed()
                taskList.copyTasks().forEach { fileTask1 ->
                    groupNames.add(fileTask1.groupTaskName)
                    // Inside apply, status is the reporting file task's own status, so every copy
                    // mirrors it.
                    fileTask1.status = status
                    StateDispatcher.dispatchFileProgress(
                        fileTask1, down,
                        up, speed
                    )
                }
            }
        }
        groupNames.distinct().forEach { groupName ->
            val taskList = taskManager.getAllGroupTasks()[groupName]
            // The group's throttle state and the file list used for the totals come from the first
            // task in the group's list.
            val groupTask = taskList?.firstTask()
            if (taskList != null && groupTask != null) {
                taskList.apply {
                    groupTask.apply {
                        val elapsed = System.currentTimeMillis() - updatedTime
                        // 按组内文件总大小确定进度上报间隔
                        if (createdTime <= 0L) {
                            var totalSize = 0L
                            copyFileTasks().forEach { task ->
                                totalSize += if (task.actualFileSize > 0L) task.actualFileSize else task.expectFileSize
                            }
                            // updatedTime holds the last group report time and createdTime holds
                            // the group interval in milliseconds. For example, files of 30,000,000
                            // and 40,000,000 bytes total 70,000,000, which gives 500 ms, while
                            // totals over 104,857,600 or a total of 0 give 1000 ms.
                            createdTime = if (totalSize <= 104857600L && totalSize > 0L) 500L else 1000L
                        }
                        val needUpdate = elapsed >= createdTime
                        if (needUpdate) {
                            updatedTime = System.currentTimeMillis()
                        }
                        if (needUpdate) {
                            // Every task in the group list is promoted out of NONE, WAITING or
                            // CONNECTING and then gets a separately computed progress event.
                            taskList.copyTasks().forEach { groupTask1 ->
                                if (groupTask1.status == DownloadStatus.NONE || groupTask1.status == DownloadStatus.WAITING || groupTask1.status == DownloadStatus.CONNECTING) {
                                    groupTask1.status = DownloadStatus.DOWNLOADING
                                }
                                // These sum, across all files of the group, the cached bytes, the
                                // file sizes and the speeds.
                                var up = 0L
                                var down = 0L
                                var speed = 0L
                                copyFileTasks().forEach { task ->
                                    var fileTask1 = task
                                    // A stored cache record takes priority, using its totalCache
                                    // and fullSize. Otherwise the live task's in-memory cache and
                                    // actualFileSize are used.
                                    val cache = getFileStore()
                                        .getCache(fileTask1.fileVersion, fileTask1.fileId)
                                    // If a live task list exists for the file key, its first task
                                    // replaces the group's copy, because that is the task whose
                                    // cache and speed are being updated.
                                    val taskList1 =
                                        taskManager.getAllFileTaskLists()[fileTask1.fileKey]
                                    taskList1?.let {
                                        val firstTask = taskList1.firstTask()
                                        if (firstTask != null) {
                                            fileTask1 = firstTask
                                        }
                                    }
                                    val taskRootUp: Long
                                    val taskDownLoaded: Long
                                    if (cache == null) {
                                        taskRootUp = fileTask1.getOrCreateCache().totalCache()
                                        taskDownLoaded = fileTask1.actualFileSize
                                    } else {
                                        taskRootUp = cache.totalCache()
                                        taskDownLoaded = cache.fullSize
                                    }
                                    // When the size is still unknown, expectFileSize is counted
                                    // instead, so the denominator does not drop while sizes are
                                    // being probed.
                                    val taskDownLoading =
                                        if (taskDownLoaded > 0) taskDownLoaded else fileTask1.expectFileSize
                                    val taskSpeedByte = fileTask1.calcSpeed()
                                    up += taskRootUp
                                    down += taskDownLoading
                                    speed += taskSpeedByte
                                }
                                // sizeRange stores (total, done). It is replaced only when the new
                                // done/total ratio is higher, so reported group progress never
                                // moves backward. For example, if the stored pair is (1000, 400),
                                // a fresh (1000, 300) keeps (1000, 400).
                                val cur = if (down > 0) up.toDouble() / down else 0.0
                                val end = if (groupTask1.sizeRange.first > 0) {
                                    groupTask1.sizeRange.second.toDouble() / groupTask1.sizeRange.first
                                } else 0.0
                                if (cur.compareTo(end) > 0) {
                                    groupTask1.sizeRange = Pair(down, up)
                                }
                                // downloadedBytes and totalBytes only ever grow. A smaller new
                                // sum, for instance after a cache was cleared, leaves them as they
                                // were.
                                if (down > groupTask1.downloadedBytes) {
                                    groupTask1.downloadedBytes = down
                                }
                                if (up > groupTask1.totalBytes) {
                                    groupTask1.totalBytes = up
                                }
                                // The dispatched values are the kept pair, not the fresh sums,
                                // while speed is the fresh total.
                                val sizeRange = groupTask1.sizeRange
                                StateDispatcher.dispatchGroupProgress(
                                    groupTask1,
                                    sizeRange.first,
                                    sizeRange.second,
                                    speed
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when a chunk finishes writing, or when its position shows it was already complete.
     * The last chunk to finish for a file also merges, verifies and resolves the file and then its
     * groups.
     */
    private fun onSuccessChunkTask(task: FileDownloadTask, chunk: ChunkTask) {
        LogUtil.debug(TAG, "onSuccessChunkTask $task $chunk")
        chunk.status = DownloadStatus.SUCCESS
        // Taking the chunk out of pendingChunks frees a slot in the count that run() uses to
        // decide whether to launch more workers.
        taskManager.removePendingChunk(chunk)
        getFileStore().put(task.saveChunkProgress(chunk))
        val groupNames = mutableListOf<String>()
        var failCode = 0
        (taskManager.getFileTaskList(chunk.fileTaskId) ?: return).apply {
            // The check runs under the chunkTasks lock so it sees a consistent set of statuses
            // while other workers update them.
            if (
                synchronized(task.chunkTasks) { task.chunkTasks.all { it.status == DownloadStatus.SUCCESS } }
            ) {
                var merge: Pair<File?, Int>
                // The merge runs under the file task's lock. merge returns the merged file, or
                // null, together with a code that is reported if the file fails.
                synchronized(task) {
                    merge = task.getOrCreateCache().merge()
                }
                val file = merge.first
                failCode = merge.second
                // The merged file counts only if its length equals actualFileSize. A null file or
                // a size mismatch marks the file FAIL with the merge code.
                if (file != null && file.length() == task.actualFileSize) {
                    // Reads the file in 8 KiB blocks into SHA-256 and renders lowercase two-digit
                    // hex, so a byte 0x0A becomes "0a". Any exception yields an empty string,
                    // which cannot match a non-empty tag.
                    val totalFileSha256 = try {
                        val digest = MessageDigest.getInstance("SHA-256")
                        file.inputStream().use { stream ->
                            val bytes = ByteArray(8 * 1024)
                            var len: Int
                            while (stream.read(bytes).also { len = it } > 0) {
                                digest.update(bytes, 0, len)
                            }
                        }
                        digest.digest().joinToString("") {
                            Integer.toHexString(it.toInt() and 0xFF).padStart(2, '0')
                        }
                    } catch (_: Throwable) {
                        ""
                    }
                    // A non-empty tag must equal the hash, ignoring case. An empty tag skips the
                    // check and the file passes.
                    val afterDownload = if (task.tag.isNotEmpty()) {
                        (task.tag.lowercase(Locale.ROOT) == totalFileSha256.lowercase(Locale.ROOT))
                            .also { LogUtil.debug("FileDownloadInterceptor", "afterDownload check $it.") }
                    } else true
                    if (afterDownload) {
                        task.status = DownloadStatus.SUCCESS
                    } else {
                        task.status = DownloadStatus.FAIL
                        // A hash mismatch replaces the merge code with 106.
                        failCode = 106
                    }
                } else {
                    task.status = DownloadStatus.FAIL
                }
                // The file task list is removed before any dispatch, so listeners that query
                // TaskManager no longer see this file as active.
                taskManager.removeFileTaskList(task.fileKey)
                getFileStore().put(task.saveChunkProgress(chunk))
                val fileTaskStatus = task.status
                if (fileTaskStatus == DownloadStatus.FAIL) {
                    // A failed file's stored cache entry is removed, so the next attempt cannot
                    // resume from broken data.
                    clearFileCache(task.fileVersion, task.fileId)
                }
                // Every copy gets the same outcome, and each copy's group name is collected for
                // the group pass below.
                copyTasks().forEach { fileTask1 ->
                    groupNames.add(fileTask1.groupTaskName)
                    if (fileTaskStatus == DownloadStatus.FAIL) {
                        fileTask1.status = DownloadStatus.FAIL
                        StateDispatcher.dispatchFileFail(
                            fileTask1,
                            failCode,
                            null
                        )
                    } else {
                        fileTask1.status = DownloadStatus.SUCCESS
                        // This branch is reached only when the status is SUCCESS, which requires a
                        // non-null file, so file!! holds. The last argument is true only when the
                        // task is resumable and hasProgress is set.
                        StateDispatcher.dispatchFileSuccess(
                            fileTask1,
                            file!!.absolutePath,
                            task.resumable && task.hasProgress
                        )
                    }
                }
            } else {
                // Not every chunk has succeeded. A canceled file is simply dropped from the active
                // lists, with no event.
                if (task.isCanceled()) {
                    taskManager.removeFileTaskList(task.fileKey)
                } else {
                    // Every chunk has finished but at least one did not succeed, so the file fails
                    // with 105 and every copy gets a fail event.
                    if (task.allChunksComplete()) {
                        task.status = DownloadStatus.FAIL
                        getFileStore().put(task.saveChunkProgress(chunk))
                        taskManager.removeFileTaskList(task.fileKey)
                        failCode = 105
                        copyTasks().forEach { fileTask1 ->
                            groupNames.add(fileTask1.groupTaskName)
                            fileTask1.status = DownloadStatus.FAIL
                            StateDispatcher.dispatchFileFail(
                                fileTask1,
                                105,
                                "some chunk fail"
                            )
                        }
                    } else {
                        // Other chunks are still running, so this finish is only persisted. A
                        // later chunk completion will resolve the file.
                        getFileStore().put(task.saveChunkProgress(chunk))
                    }
                }
            }
        }
        // Each affected group is resolved. It succeeds when all its files are SUCCESS, is dropped
        // when canceled, or fails once all its files are complete.
        groupNames.distinct().forEach { groupName ->
            val taskList = taskManager.getAllGroupTasks()[groupName]
            taskList?.copyTasks()?.forEach { groupTask ->
                if (groupTask.copyFileTasks().all { it.status == DownloadStatus.SUCCESS }) {
                    // On success the group's removed-file caches are cleared and the group is
                    // removed before its success event is sent.
                    groupTask.status = DownloadStatus.SUCCESS
                    clearGroupCache(groupTask)
                    taskManager.removeGroup(groupTask.groupName)
                    LogUtil.debug(TAG, "onSuccessChunkTask:groupTask ${groupTask.groupName} download Success")
                    StateDispatcher.dispatchGroupSuccess(groupTask)
                } else {
                    if (groupTask.isCanceled()) {
                        taskManager.removeGroup(groupTask.groupName)
                    } else {
                        // failCode is whatever this call set: the merge code, 106, 105, or 0 when
                        // the file itself did not fail here.
                        if (groupTask.allFilesComplete()) {
                            groupTask.status = DownloadStatus.FAIL
                            taskManager.removeGroup(groupTask.groupName)
                            StateDispatcher.dispatchGroupFail(
                                groupTask,
                                failCode,
                                "some file fail"
                            )
                        }
                    }
                }
            }
        }
        // Called after every chunk success, but the listener is detached only when no file task
        // lists remain.
        unregisterNetworkCallback()
    }

    /**
     * The chunk is set back to DOWNLOADING rather than a terminal status, and its pending slot is
     * released. No event is dispatched.
     */
    private fun onCanceledChunkTask(fileTask: FileDownloadTask, chunkTask: ChunkTask) {
        chunkTask.status = DownloadStatus.DOWNLOADING
        taskManager.removePendingChunk(chunkTask)
        // An enabled chunk keeps its saved progress for a later resume. Otherwise the file's whole
        // stored cache entry is removed.
        if (chunkTask.enabled) {
            getFileStore().put(fileTask.saveChunkProgress(chunkTask))
        } else {
            getFileStore().remove(fileTask.fileVersion, fileTask.fileId)
        }
    }

    /**
     * A final chunk failure that fails the file and its groups through StateDispatcher unless the
     * file was canceled.
     */
    private fun onFailChunkTask(chunkTask: ChunkTask, failCode: Int, msg: String?) {
        chunkTask.status = DownloadStatus.FAIL
        taskManager.removePendingChunk(chunkTask)
        // If the file's task list is gone, nothing is persisted or dispatched.
        taskManager.getFileTaskList(chunkTask.fileTaskId)?.firstTask()?.apply {
            getFileStore().put(saveChunkProgress(chunkTask))
            // apply is inline, so this return exits onFailChunkTask. A canceled file keeps its
            // persisted chunk but gets no fail event and does not detach the network listener.
            if (isCanceled()) {
                return
            }
            getStateDispatcher().failFileTaskAndGroups(this, failCode, msg)
            unregisterNetworkCallback()
        }
    }

    /**
     * Used when the current network is not allowed for a file, or when writeChunk fails with code
     * 100 or 117. The chunk waits instead of consuming a retry.
     */
    private fun handleNetworkUnavailable(
        chunkTask: ChunkTask,
        fileTask: FileDownloadTask,
        errorCode: Int,
        msg: String
    ) {
        LogUtil.warn(TAG, "handleNetworkUnavailable: $msg, errorCode=$errorCode")
        // 释放 chunk 的运行锁
        taskManager.removePendingChunk(chunkTask)

        // 检查 fileTask 是否已被其他 chunk 标记为 SUCCESS/FAIL，避免对已完成任务重置状态
        if (fileTask.status.isComplete()) {
            // Another chunk may already have finished or failed the file. Resetting it to WAITING
            // would reopen a completed task.
            LogUtil.warn(TAG, "handleNetworkUnavailable: fileTask ${fileTask.fileKey} already complete(${fileTask.status}), skip")
            return
        }

        // Both chunk and file become WAITING, so the file reads as not started and the next
        // onConnect or onStart promotes it again.
        chunkTask.status = DownloadStatus.WAITING
        fileTask.status = DownloadStatus.WAITING

        // 记录该文件任务的等待截止时间（仅首次记录）
        val manager = getNetworkManager()
        val fileKey = fileTask.fileKey
        // startTime serves as the wait length in milliseconds. With 60000, the deadline becomes
        // now plus 60 s, and a fallback retry is posted 60 s out.
        val waitTime = fileTask.startTime
        synchronized(manager.waitDeadlines) {
            // Only the first wait for a file key records a deadline. Later waits for the same key
            // keep the original one.
            if (manager.waitDeadlines[fileKey] == null) {
                manager.waitDeadlines[fileKey] = System.currentTimeMillis() + waitTime
            }
        }

        // The fallback retry runs on the handler thread even if connectivity never returns.
        // retryChunkTask skips files that are already complete.
        taskHandler.postDelayed({
            retryChunkTask(fileTask, chunkTask)
        }, fileTask.startTime) // 配置的最长等待时间后进行兜底重试
    }

    /**
     * When connectivity returns, retrying of waiting tasks is posted to taskHandler.
     * unregisterNetworkCallback removes this listener once no file task lists remain.
     */
    val networkCallback = object : NetworkManager.ConnectivityListener {
        override fun onAvailable(type: InternetType) {
            LogUtil.debug(TAG, "Network available: $type, retry waiting tasks")
            // 在 Handler 线程中处理
            taskHandler.post(RetryWaitingTasksRunnable(this@DownloadEngineManagerImpl, type))
        }
    }

    /**
     * Re-queues a chunk for another attempt. Callers compare retryCount with the file task's
     * errorCode before choosing between this and onFailChunkTask.
     */
    private fun retryChunkTask(
        fileTask: FileDownloadTask,
        chunk: ChunkTask
    ) {
        // The count grows even when the retry is skipped below. Network-wait retries also count
        // toward the limit.
        chunk.retryCount++
        LogUtil.debug(TAG, "retry $fileTask $chunk ${chunk.retryCount}")
        // 释放 chunk 运行锁，等待重新调度
        taskManager.removePendingChunk(chunk)

        // 检查 fileTask 是否已被其他 chunk 标记为 SUCCESS/FAIL，避免错误重置已完成状态
        if (fileTask.status.isComplete()) {
            LogUtil.warn(TAG, "retry: fileTask ${fileTask.fileKey} already complete(${fileTask.status}), skip")
            return
        }

        // 重置为 WAITING 状态，重新入队到调度队列
        fileTask.status = DownloadStatus.WAITING
        chunk.status = DownloadStatus.WAITING
        // The chunk goes back into runningChunks, where a worker looping in downloadChunk picks it
        // up on its next scan.
        taskManager.addRunningChunk(chunk)
    }

    /**
     * 处理 302 重定向，返回可继续使用的响应；失败或取消时返回 null
     */
    private fun Response.handleRedirect(
        fileTask: FileDownloadTask,
        task: ChunkTask,
        client: OkHttpClient
    ): Response? {
        // Only status 302 is handled, and only one hop is followed. Any other status returns this
        // response unchanged for the caller to judge.
        var newResponse: Response? = this
        if (code == 302) {
            val actualUrl = header("Location")
            LogUtil.warnSanitized(
                TAG,
                "downloadChunk code = 302 actualUrl = $actualUrl"
            )
            if (actualUrl != null && actualUrl.isNotEmpty()) {
                // displayName now holds the redirect target. handleChunkDownload uses displayName
                // as the URL for ranged requests, so later chunks of this file go straight to the
                // redirected location.
                fileTask.displayName = actualUrl // 重定向地址
                // The first response is closed before the second request is made, so only one
                // response per chunk is open at a time.
                getDownloadExecutor().closeResponse(this)
                val pair = getDownloadExecutor().executeRequest(client,
                    actualUrl, null, task)
                newResponse = pair.first
                // A cancel during the redirect request closes the new response and frees the chunk
                // slot without any fail event.
                if (fileTask.isCanceled()) {
                    newResponse?.let { getDownloadExecutor().closeResponse(it) }
                    taskManager.removePendingChunk(task)
                    return null
                }
                if (newResponse == null) {
                    // A failed redirect request fails the chunk with 102 and the executor's error
                    // message.
                    onFailChunkTask(task, 102, pair.second)
                    return null
                }
            } else {
                // A 302 without a usable Location header cannot continue, so it fails the chunk
                // with 102.
                getDownloadExecutor().closeResponse(this)
                onFailChunkTask(
                    task,
                    102,
                    "response code = 302 actualUrl = $actualUrl"
                )
                return null
            }
        }
        return newResponse
    }

    /**
     * Takes groups until none remain, starts their files' chunks and launches workers. Per-file
     * problems end only that file; an exception anywhere ends the whole loop.
     */
    override fun run() {
        LogUtil.debug(TAG, "poll task start")
        try {
        while (true) {
            // activateHighestPriorityGroup returns null once no group is left, which ends the
            // loop. A list with no first task also ends it.
            val groupTaskList = taskManager.activateHighestPriorityGroup()
            LogUtil.debug(
                TAG,
                "run groupTaskList = $groupTaskList. left = ${taskManager.getAllGroupTasks().size}"
            )
            if (groupTaskList == null) {
                break
            }
            val first = groupTaskList.firstTask()
            if (first == null) {
                break
            }
            // 检查组任务是否已暂停/取消，跳过已取消的组任务
            if (first.isCanceled()) {
                LogUtil.warn(TAG, "run groupTaskList = $groupTaskList skip by cancel")
                // A canceled group is removed and its files are never activated.
                taskManager.removeGroup(first.groupName)
                continue
            }

            // A copy of the file list is iterated, so changes made by handlers during the loop do
            // not affect this pass.
            val fileTasks = first.copyFileTasks()
            fileTasks.forEach {
                val fileTaskList = taskManager.activateFileTask(it.fileKey)
                // An activated list with no tasks is removed and skipped.
                if (fileTaskList != null && synchronized(fileTaskList.tasks) { fileTaskList.tasks.isEmpty() }) {
                    taskManager.removeFileTaskList(fileTaskList.taskId)
                    return@forEach
                }
                if (fileTaskList == null) return@forEach
                val fileTask = fileTaskList.firstTask()
                if (fileTask == null) return@forEach
                if (fileTask.isCanceled()) {
                    LogUtil.warn(TAG, "run fileTaskList = $fileTaskList skip by cancel")
                    taskManager.removeFileTaskList(fileTask.fileKey)
                    return@forEach
                }
                // A non-resumable file has its stored cache removed first, so the lookup below
                // finds nothing and fresh chunks are created.
                if (!fileTask.resumable) {
                    LogUtil.debug(TAG, "run $fileTask breakpoint disable")
                    clearFileCache(
                        fileTask.fileVersion,
                        fileTask.fileId
                    )
                }
                // 检测断点缓存与当前下载信息是否匹配，不匹配则丢弃旧缓存重新下载
                val cacheInfo = getFileStore().getCache(fileTask.fileVersion, fileTask.fileId)
                // With no cache record, new chunks are created. A matching cache on a resumable
                // file restores the saved chunks. Any other record falls back to new chunks.
                val chunks = if (cacheInfo == null) {
                    fileTask.createChunkTasks(fileTask.priority)
                } else {
                    // A finished cache record completes the file at once, with no network access,
                    // unless the file is paused.
                    if (!fileTask.paused && cacheInfo.status == DownloadStatus.SUCCESS) {
                        LogUtil.info(TAG, "run $fileTaskList cache is success and no need download again")
                        val fileTask1s = mutableListOf<String>()
                        taskManager.getAllFileTaskLists()[fileTask.fileKey]?.apply {
                            copyTasks().forEach { taskTmp ->
                                fileTask1s.add(taskTmp.groupTaskName)
                                taskTmp.status = DownloadStatus.SUCCESS
                                // The reported path is built from parentDir, fileId, fileVersion
                                // and fileName, and the resumed flag is always true here.
                                StateDispatcher.dispatchFileSuccess(
                                    taskTmp,
                                    "${taskTmp.parentDir}/${taskTmp.fileId}/${taskTmp.fileVersion}/${taskTmp.fileName}",
                                    true
                                )
                                taskManager.removeFileTaskList(fileTask.fileKey)
                            }
                        }
                        fileTask1s.distinct().forEach { groupName ->
                            taskManager.getAllGroupTasks()[groupName]?.apply {
                                copyTasks().forEach { groupTask ->
                                    if (groupTask.copyFileTasks()
                                            .all { it.status == DownloadStatus.SUCCESS }
                                    ) {
                                        groupTask.status = DownloadStatus.SUCCESS
                                        clearGroupCache(groupTask)
                                        taskManager.removeGroup(groupTask.groupName)
                                        LogUtil.debug(
                                            TAG,
                                            "dispatchSuccess:groupTask ${groupTask.groupName} download Success"
                                        )
                                        StateDispatcher.dispatchGroupSuccess(groupTask)
                                    } else {
                                        if (groupTask.isCanceled()) {
                                            taskManager.removeGroup(groupTask.groupName)
                                        } else {
                                            // These groups fail with 105 no matter why their files
                                            // failed.
                                            if (groupTask.allFilesComplete()) {
                                                groupTask.status = DownloadStatus.FAIL
                                                taskManager.removeGroup(groupTask.groupName)
                                                StateDispatcher.dispatchGroupFail(
                                                    groupTask,
                                                    105,
                                                    "some file fail"
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return@forEach
                    } else if (fileTask.matchesCache(cacheInfo) && fileTask.resumable) {
                        fileTask.loadChunkTasks(cacheInfo, fileTask.priority)
                    } else {
                        // 缓存存在但不匹配当前下载参数，丢弃并重新下载
                        LogUtil.warn(TAG, "run $fileTask with default chunks")
                        fileTask.createChunkTasks(fileTask.priority)
                    }
                }
                chunks.forEach { chunk ->
                    // 将 chunk 推入调度队列
                    taskManager.addRunningChunk(chunk)

                    // The pending count is read under its own lock. Chunks already being worked on
                    // fill slots, while queued ones do not.
                    val chunkQueueSize = synchronized(taskManager.pendingChunks) {
                        taskManager.pendingChunks.size
                    }
                    // A new worker is launched only while fewer chunks than maxParallelCount are
                    // pending. Otherwise the queued chunk waits for an existing worker to come
                    // back for it.
                    if (chunkQueueSize < maxParallelCount) {
                        DownloadThreadScope.DOWNLOAD.launch {
                            downloadChunk()
                        }
                    }
                }
            }
        }
        } catch (e: Exception) {
            // Any exception is logged and ends the poll. Groups still queued stay in TaskManager.
            LogUtil.errorWithThrowable(TAG, "run exception: ${e.message}", e)
        } finally {
            // Runs on every exit path, so taskPollRunning reads false once this loop has stopped.
            taskPollRunning.set(false)
            LogUtil.debug(TAG, "poll task end")
        }
    }

    /**
     * One download worker: takes queued chunks until none are left.
     */
    internal fun downloadChunk() {
        LogUtil.debug(
            TAG,
            "downloadChunk ${Thread.currentThread().id} start"
        )
        // Each pass takes one chunk from runningChunks, downloads it on this thread, and loops
        // until runningChunks is empty.
        while (true) {
            var chunk: ChunkTask? = null
            synchronized(taskManager.runningChunks) {
                for (runnableTask in taskManager.runningChunks) {
                    // The scan keeps the last chunk with the largest threadId that is not below
                    // zero, so threadId decides which queued chunk is taken first.
                    if (runnableTask.threadId >= (chunk?.threadId ?: 0)) {
                        chunk = runnableTask
                    }
                }
                if (chunk != null) {
                    // The chunk moves from runningChunks to pendingChunks under both locks, so
                    // another worker cannot take it and run() counts it as in flight.
                    taskManager.runningChunks.remove(chunk!!)
                    synchronized(taskManager.pendingChunks) {
                        if (!taskManager.pendingChunks.contains(chunk!!))
                            taskManager.pendingChunks.add(chunk!!)
                    }
                }
            }
            if (chunk == null) {
                LogUtil.debug(TAG, "downloadChunk ${Thread.currentThread().id} end")
                break
            }

            LogUtil.debug(TAG, "downloadChunk $chunk")
            // Every exit before the download must call removePendingChunk, or the slot stays
            // occupied in run()'s count.
            if (chunk!!.status == DownloadStatus.CANCELED) {
                taskManager.removePendingChunk(chunk!!)
                LogUtil.warn(TAG, "downloadChunk $chunk canceled!")
                continue
            }
            // The chunk is worked on through the first task of its file's list. A missing or
            // canceled file drops the chunk silently.
            val taskList = taskManager.getFileTaskList(chunk!!.fileTaskId)
            val task = taskList?.firstTask()
            if (task == null) {
                LogUtil.warn(TAG, "downloadChunk $chunk -> null not found!")
                taskManager.removePendingChunk(chunk!!)
                continue
            } else if (task.isCanceled()) {
                LogUtil.warn(TAG, "downloadChunk $chunk -> $task has canceled!")
                taskManager.removePendingChunk(chunk!!)
                continue
            }
            // The connect step runs before the size probe or ranged request, so listeners see
            // CONNECTING first.
            onConnectChunkTask(task, chunk!!)
            // Streams the probe response directly when the file has one chunk. It returns false
            // only when the body was closed unused and the ranged path below must run instead.
            fun handleSingleChunkDownload(
                fileTask: FileDownloadTask,
                task: ChunkTask,
                body: ResponseBody,
                response: Response
            ): Boolean {
                // A non-resumable file restarts from scratch: its cache is cleared and the chunk
                // covers 0 to actualFileSize - 1, for example 0 to 999 for 1000 bytes, with
                // threadId set to the file's priority.
                if (!fileTask.resumable) {
                    LogUtil.warn(TAG, "downloadChunk need delete old cache!")
                    clearFileCache(
                        fileTask.fileVersion,
                        fileTask.fileId
                    ) // 删除旧的缓存文件
                    task.status = DownloadStatus.WAITING // 重置状态
                    task.start = 0L
                    task.end = fileTask.actualFileSize - 1
                    task.pos = 0L
                    task.threadId = fileTask.priority
                } else if (task.pos > 0) {
                    // A resumable chunk with saved progress cannot use a body that starts at byte
                    // 0. It is closed, and the ranged request below resumes from pos.
                    getDownloadExecutor().closeResponse(response)
                    LogUtil.info(TAG, "downloadChunk need from breakpoint")
                    return false
                }
                fileTask.fixChunkRange(task)
                // hasProgress is cleared before a full-body write. It is later passed to the
                // success event together with resumable.
                fileTask.hasProgress = false
                // writeChunk calls back into onStartChunkTask and onProgressChunkTask while
                // writing, then returns a status, a failure code and a message.
                val (status, failCode, msg) = getDownloadExecutor().writeChunk(fileTask, task, body,
                    { task, chunk ->
                        onStartChunkTask(task, chunk)
                    }, { task, chunk ->
                        onProgressChunkTask(task, chunk)
                    })
                when (status) {
                    DownloadStatus.SUCCESS -> {
                        onSuccessChunkTask(fileTask, task)
                    }

                    DownloadStatus.FAIL -> {
                        // Codes 100 and 117 wait for the network without spending a retry. Code
                        // 107 fails at once. Any other code retries while retryCount is below
                        // errorCode, so errorCode 3 allows retries at counts 0, 1 and 2 and fails
                        // at 3.
                        if (failCode == 100 || failCode == 117) {
                            handleNetworkUnavailable(task, fileTask, failCode, msg ?: "Network error")
                        } else {
                            if (failCode != 107 && task.retryCount < fileTask.errorCode) {
                                retryChunkTask(fileTask, task)
                            } else {
                                onFailChunkTask(task, failCode, msg)
                            }
                        }
                    }

                    DownloadStatus.CANCELED -> {
                        onCanceledChunkTask(fileTask, task)
                    }

                    else -> {

                    }
                }
                return true
            }

            // 请求验证实际文件大小
            val needVerify = task.actualFileSize == 0L
            // A file whose actualFileSize is 0 is probed first with an unranged request, to learn
            // its size.
            if (needVerify) {
                // The probe runs under the file task's lock, so probes for one file run one at a
                // time.
                val handled = synchronized(task) {
                    // result stays true for every outcome except the two that hand off to the
                    // ranged path, so blocked, canceled, retried and failed chunks end here.
                    var result = true
                    val allowTypes = NetworkManager.checkAllowedNetworks(getNetworkManager(), task.allowedNetworks)
                    // checkAllowedNetworks returns whether the current network is allowed, plus a
                    // code that is passed on as the wait reason.
                    if (!allowTypes.first) {
                        handleNetworkUnavailable(chunk!!, task, allowTypes.second, "$task request full not allowed in current internet")
                    } else {
                        val pair = getDownloadExecutor().executeRequest(
                            defaultClient,
                            task.downloadUrl,
                            null,
                            chunk!!
                        )
                        val response = pair.first
                        val errorMessage = pair.second
                        if (task.isCanceled()) {
                            response?.let { getDownloadExecutor().closeResponse(it) }
                            taskManager.removePendingChunk(chunk!!)
                        } else if (response == null) {
                            // No response at all is retried while retryCount is below errorCode.
                            // After that the chunk fails with 101.
                            if (chunk!!.retryCount < task.errorCode) {
                                retryChunkTask(task, chunk!!)
                            } else {
                                onFailChunkTask(chunk!!, 101, errorMessage)
                            }
                        } else {
                            val respounsea = response.handleRedirect(task, chunk!!, defaultClient)
                            if (respounsea != null) {
                                val body = respounsea.body
                                LogUtil.debug(
                                    TAG,
                                    "downloadChunk $task response = ${respounsea.code}, ${body?.contentLength()}"
                                )
                                // Only a 200 with a body of known, non-negative length is used.
                                // Any other response is closed and retried, or failed with 101.
                                if (respounsea.isSuccessful && respounsea.code == 200 && body != null && body.contentLength() >= 0) {
                                    // Once the size is known, every chunk's range is refit to it,
                                    // so chunks created before the probe get correct bounds.
                                    task.actualFileSize = body.contentLength()
                                    synchronized(task.chunkTasks) {
                                        task.chunkTasks.forEach { fixTask ->
                                            task.fixChunkRange(fixTask)
                                        }
                                    }
                                    // 单文件 header 大小校验
                                    val expectSize = task.expectFileSize
                                    val actualSize = body.contentLength()
                                    // The expected size is compared only when both sizes are
                                    // positive. A mismatch fails the chunk with 103, and an
                                    // unknown expected size passes.
                                    val beforeDownload = if (expectSize > 0 && actualSize > 0) {
                                        (expectSize == actualSize).also { LogUtil.debug("FileDownloadInterceptor", "beforeDownload check $it. $expectSize vs $actualSize") }
                                    } else true
                                    if (beforeDownload) {
                                        // One chunk reuses the probe body directly. With more
                                        // chunks the body is closed and result becomes false, so
                                        // this chunk falls through to a ranged request.
                                        if (task.chunkCount <= 1) {
                                            result = handleSingleChunkDownload(task, chunk!!, body, respounsea)
                                        } else {
                                            getDownloadExecutor().closeResponse(respounsea)
                                            result = false
                                        }
                                    } else {
                                        getDownloadExecutor().closeResponse(respounsea)
                                        onFailChunkTask(chunk!!, 103, "beforeDownload false")
                                    }
                                } else {
                                    getDownloadExecutor().closeResponse(respounsea)
                                    if (chunk!!.retryCount < task.errorCode) {
                                        retryChunkTask(task, chunk!!)
                                    } else {
                                        onFailChunkTask(chunk!!, 101, "request for actualFileSize fail. ${respounsea.code}")
                                    }
                                }
                            }
                        }
                    }
                    result
                }
                // handled means this chunk is finished for now. Otherwise control falls through to
                // handleChunkDownload below.
                if (handled) {
                    // 当前线程继续处理下一个 chunk 任务
                    continue
                }
            }
            // Downloads the chunk's remaining range from displayName and routes the writeChunk
            // result the same way as the single-chunk path.
            fun handleChunkDownload(
                origin: FileDownloadTask,
                task: ChunkTask
            ) {
                LogUtil.debug(
                    TAG,
                    "handleChunkDownload allowTypes： ${origin.allowedNetworks}"
                )
                // The allowed-network check is repeated here, because a chunk restored from cache
                // may reach this path without going through the probe.
                val allowTypes = NetworkManager.checkAllowedNetworks(getNetworkManager(), origin.allowedNetworks)
                if (!allowTypes.first) {
                    handleNetworkUnavailable(task, origin, allowTypes.second, "$origin request chunk not allowed in current internet")
                    return
                }
                origin.fixChunkRange(task)
                // pos is the next byte to write and end is inclusive. With end 999 and pos 1000
                // the chunk is already complete, so it goes straight to the success handling.
                if (task.pos == task.end + 1) {
                    LogUtil.debug(TAG, "downloadChunk $task 'cur = end + 1'. ${task.pos}")
                    onSuccessChunkTask(origin, task)
                    return
                }
                // The range string is pos-end, inclusive, so the request resumes exactly where the
                // chunk stopped.
                val pair = getDownloadExecutor().executeRequest(defaultClient,
                    origin.displayName, "${task.pos}-${task.end}", task)
                val response = pair.first
                val errorMessage = pair.second
                LogUtil.debug(
                    TAG,
                    "downloadChunk $task response = ${response?.code}"
                )
                // Any successful status with a body is streamed. A missing or unsuccessful
                // response takes the retry branch below.
                if (response != null && response.isSuccessful && response.body != null)
                {
                    val body = response.body
                    val (status, failCode, msg) = getDownloadExecutor().writeChunk(origin, task, body!!,
                        { task, chunk ->
                            onStartChunkTask(task, chunk)
                        }, { task, chunk ->
                            onProgressChunkTask(task, chunk)
                        })
                    when (status) {
                        DownloadStatus.SUCCESS -> {
                            onSuccessChunkTask(origin, task)
                        }

                        DownloadStatus.FAIL -> {
                            if (failCode == 100 || failCode == 117) {
                                handleNetworkUnavailable(task, origin, failCode, msg ?: "Network error")
                            } else if (failCode != 107 && task.retryCount < origin.errorCode) {
                                retryChunkTask(origin, task)
                            } else {
                                onFailChunkTask(task, failCode, msg)
                            }
                        }

                        DownloadStatus.CANCELED -> {
                            onCanceledChunkTask(origin, task)
                        }

                        else -> {

                        }
                    }
                } else if (task.retryCount < origin.errorCode) {
                    // The response, if any, is closed before the retry, so the retried request
                    // does not leave the old body open.
                    response?.let { getDownloadExecutor().closeResponse(it) }
                    retryChunkTask(origin, task)
                } else {
                    response?.let { getDownloadExecutor().closeResponse(it) }
                    // After retries run out, the chunk fails with 101 and the executor's error
                    // message.
                    onFailChunkTask(task, 101, errorMessage)
                }
            }
            // Runs on this worker's thread. The loop then goes back for the next queued chunk.
            handleChunkDownload(task, chunk!!)
        }
    }

    /**
     * The connectivity listener is detached and the network state is cleared only when no file
     * task lists remain, so waiting downloads keep getting callbacks.
     */
    private fun unregisterNetworkCallback() {
        if (taskManager.getAllFileTaskLists().isEmpty()) {
            val manager = getNetworkManager()
            synchronized(manager.listeners) {
                manager.listeners.remove(networkCallback)
            }
            getNetworkManager().clearInternet()
        }
    }

    private fun clearGroupCache(groupTask: GroupDownloadTask) {
        LogUtil.debug(
            TAG,
            "clearGroupRemovedCache task name: ${groupTask.groupName}" +
                    ", task status: ${groupTask.status}"
        )
        // clearRemoved runs for each file of the group, keyed by fileVersion and fileId.
        groupTask.copyFileTasks().forEach { fileTask ->
            getFileStore().clearRemoved(fileTask.fileVersion, fileTask.fileId)
        }
    }

    /**
     * Cancels the group's files in both the waiting and running file collections, invokes
     * onSuccess, then cancels the group itself.
     */
    internal fun removeGroup(
        groupName: String,
        cancelRunning: Boolean,
        cancelWaiting: Boolean,
        onSuccess: (() -> Unit)?
    ) {
        taskManager.cancelFileByGroupName(groupName, taskManager.waitingFiles, cancelRunning, cancelWaiting)
        taskManager.cancelFileByGroupName(groupName, taskManager.runningFiles, cancelRunning, cancelWaiting)

        // The callback runs after the files are canceled but before cancelGroup, so it sees the
        // group still present.
        onSuccess?.invoke()

        taskManager.cancelGroup(groupName, cancelRunning)
    }

    /**
     * Cancels every queued and running group, notifying their listeners.
     */
    internal fun clearAllTasks() {
        // Every group key is passed with cancelRunning true, cancelWaiting false and no callback.
        taskManager.getAllGroupTasks().keys.forEach { groupName ->
            removeGroup(groupName, true, false, null)
        }
    }

    fun clearFileCache(
        fileVersion: Int,
        fileId: String
    ) {
        // Removes the whole stored cache entry for this version and id. It is used for
        // non-resumable files and for files that failed.
        getFileStore().remove(fileVersion, fileId)
    }
}
