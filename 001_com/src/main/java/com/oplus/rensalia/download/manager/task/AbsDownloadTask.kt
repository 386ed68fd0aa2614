/*
 * Base for a group download task. It holds the group's files and request, gets the download
 * engine, unit config manager and install checker by injection, and tracks total and downloaded
 * byte counts. Every notify method except notifyStatus fans an event out to each DownloadListener
 * in callbacks, and subclass listeners call them as transfers progress. notifyStatus reports a
 * status to the group listener and marks the task finished. Subclasses supply execute, retry,
 * cancel and getLocalSize.
 */
package com.oplus.rensalia.download.manager.task

import android.content.Context
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.download.engine.DownloadEngine
import com.oplus.rensalia.download.manager.GroupCompleteCallback
import com.oplus.rensalia.download.ui.controller.UIController
import com.oplus.rensalia.downloadmanager.data.AIFile
import rensalia.orange.api.InstallManager
import com.oplus.rensalia.download.core.DownloadListener
import app.download.request.DownloadRequest
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.ConcurrentHashMap

/**
 * 下载任务基类
 *
 * @param context 上下文对象
 * @param groupName 任务名称
 * @param request 下载请求对象
 * @param fileList 文件列表
 * @param listener 回调监听器
 */
internal abstract class AbsDownloadTask(
    protected val context: Context,
    val groupName: String,
    val request: DownloadRequest,
    val fileList: List<AIFile>,
    listener: GroupCompleteCallback?
) : KoinComponent {

    /**
     * These are the values of AIFile.autoDownloadPriority, where a lower number means a higher
     * priority; PriorityDownloadTask treats -1 as not yet assigned.
     */
    companion object {
        // 每个文件的默认优先级
        const val DEFAULT_PRIORITY_HIGH = 0
        const val DEFAULT_PRIORITY_MID = 1
        const val DEFAULT_PRIORITY_LOW = 2
    }

    // 任务总大小
    @Volatile
    var totalSize: Long = 0L

    // 已下载大小
    @Volatile
    var downloadedSize: Long = 0L

    var startTime = 0L

    /**
     * Remembered from execute so that retry can restart with the same network setting.
     */
    var enableCellular = false

    /**
     * Set true by reset, by notifyStatus and when nothing needs downloading; cleared when execute
     * starts the transfers.
     */
    @Volatile
    var finished = false

    val downloadEngine: DownloadEngine by inject()

    val unitConfigManager: IUnitConfigManager by inject()

    protected val delegate: AIDelegate by inject()

    protected val listener: TaskListener?


    // 本地模型安装状态检查
    val localUnitChecker by inject<InstallManager>()

    /**
     * Receives the constructor's callback; notifyStatus is its only user here.
     */
    init {
        this.listener = listener
    }

    // key: unitId value: priority
    val priorities: HashMap<Int, Int> = hashMapOf()

    // 所有的回调对象
    val callbacks = ConcurrentHashMap<String, DownloadListener>()

    /**
     * 初始化
     */
    init {
        // Each file's unitId starts at -1; files sharing a unitId share one entry.
        fileList.forEach {
            priorities[it.unitId] = -1
        }
    }

    /**
     * 下载
     */
    abstract fun execute(enable4G: Boolean)

    /**
     * 重试下载
     */
    abstract fun retry()

    /**
     * 取消下载
     */
    abstract fun cancel()

    /**
     * 获取本地已下载文件占用大小
     */
    abstract fun getLocalSize(): Long

    /**
     * 重置状态
     */
    open fun reset() {
        // After this, later notify calls reach no DownloadListener; finished is set even when the
        // reset comes from a cancel.
        callbacks.clear()
        finished = true
    }

    /**
     * 通知取消
     */
    fun notifyCancel() {
        callbacks.values.forEach { callback ->
            callback.onCancel()
        }
    }

    /**
     * 通知状态修改
     */
    fun notifyStatus(status: Int) {
        // Callers pick the code: the priority task and its listener send 6 on success, 7 on
        // failure and 8 on cancel.
        listener?.onStatusChanged(status, groupName)
        finished = true
    }

    /**
     * 通知失败
     */
    fun notifyFail(error: Int) {
        callbacks.values.forEach { callback ->
            callback.onFail(error)
        }
        // With the progress UI on, error codes map to a UI result: 100, 117 or 121 give 2, 106
        // gives 4, 107 gives 1, and any other code gives 3.
        if (request.enableProgressUI) {
            val result = when (error) {
                100, 117, 121 -> 2

                106 -> 4

                107 -> 1

                else -> 3
            }
            // The remaining bytes are passed; for example, a totalSize of 500 with 200 bytes
            // cached gives 300.
            UIController.setResult(context, result, totalSize - getLocalSize(), request)
        }

    }

    /**
     * 通知开始下载
     */
    fun notifyStart(totalSize: Long, downloadedSize: Long) {
        callbacks.values.forEach { callback ->
            callback.onStart(totalSize, downloadedSize)
        }
    }

    /**
     * 通知任务准备
     */
    fun notifyPrepare(totalSize: Long, downloadedSize: Long) {
        callbacks.values.forEach { callback ->
            callback.onPrepare(totalSize, downloadedSize)
        }

    }

    /**
     * 通知进展
     */
    fun notifyProgress(totalSize: Long, downloadedSize: Long, speed: Long) {
        callbacks.values.forEach { callback ->
            callback.onProgress(totalSize, downloadedSize, speed)
        }
    }

    /**
     * 通知完成
     */
    fun notifySuccess(totalSize: Long, downloadedSize: Long, showUi: Boolean) {
        callbacks.values.forEach { callback ->
            callback.onSuccess(totalSize, downloadedSize, showUi)
        }
    }

    /**
     * 任务监听器接口，用于向下传递完成状态
     *
     */
    interface TaskListener {
        fun onStatusChanged(status: Int, groupName: String)
    }
}
