/*
 * Downloads a group in three priority slices. The constructor assigns each file a level. execute
 * builds high, middle and low slice tasks, each handed the next lower slice, and starts only the
 * high one. One shared PriorityDownloadListener feeds transfer events back into this task.
 * completeDownload sums the cached sizes and reports success with status 6. retry reruns execute
 * with the last cellular setting, and cancel removes the group from the engine, notifies cancel
 * and resets state.
 */
package com.oplus.rensalia.download.manager.task

import android.content.Context
import android.util.Log
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.manager.GroupCompleteCallback
import com.oplus.rensalia.download.manager.priority.AbsPriorityDownloadSlice
import com.oplus.rensalia.download.manager.priority.HighPrioritySliceTask
import com.oplus.rensalia.download.manager.priority.LowPrioritySliceTask
import com.oplus.rensalia.download.manager.priority.MiddlePrioritySliceTask
import com.oplus.rensalia.download.manager.priority.UnitIdMapping
import com.oplus.rensalia.downloadmanager.data.AIFile
import app.download.request.DownloadRequest

/**
 * 优先级下载任务
 * 区别：
 * 1. 完成后校验模型是否已安装
 * 2. 完成后支持触发预加载
 * @param context 上下文对象
 * @param groupName 任务名称
 * @param request 下载请求对象
 * @param fileList 文件列表
 * @param callback 回调监听器
 */
internal class PriorityDownloadTask(
    context: Context,
    groupName: String,
    request: DownloadRequest,
    fileList: List<AIFile>,
    callback: GroupCompleteCallback?
) : AbsDownloadTask(context, groupName, request, fileList, callback) {

    companion object {
        private const val TAG = "PriorityDownloadTask"
    }

    private val priorityTasks = arrayListOf<AbsPriorityDownloadSlice>()

    private val priorityListener = PriorityDownloadListener(groupName, this, request)

    /**
     * 初始化文件优先级
     */
    init {
        // 高优先级模型 ID 列表
        val highPriorityIds =
            if (AppStatusOwner.isDomestic()) {
                // Domestic builds treat only the primaryUnitNames keys as high priority; other
                // builds treat every allUnitNames key as high priority.
                UnitIdMapping.primaryUnitNames.map { it.key.toInt() }
            } else {
                UnitIdMapping.allUnitNames.map { it.key.toInt() }
            }
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "high priority ids : $highPriorityIds")
        }
        // For example, a -1 file whose unitId is in the list becomes 0, and any other -1 file
        // becomes 1. An explicit 5 or -3 is reset to 1, so every file ends at 0, 1 or 2.
        fileList.forEach {
            // 未设置 autoDownloadPriority 时自动进行分配，用于区分高中低优先级任务。
            if(it.autoDownloadPriority == -1) {
                it.autoDownloadPriority = if (it.unitId in highPriorityIds) {
                    DEFAULT_PRIORITY_HIGH
                } else {
                    DEFAULT_PRIORITY_MID
                }
            }
            // 校正任务优先级
            if (it.autoDownloadPriority > DEFAULT_PRIORITY_LOW || it.autoDownloadPriority < -1) {
                it.autoDownloadPriority = DEFAULT_PRIORITY_MID
            }
        }
    }

    /**
     * 下载流程：
     * 1. 统计总大小与本地已下载大小
     * 2. 按优先级创建下载任务，并依次启动
     * 3. 全部完成后进入预加载逻辑
     */
    override fun execute(enable4G: Boolean) {
        // downloadedSize starts from what the engine already has cached, and listener progress is
        // added on top of it.
        val prepareSize = fileList.sumOf {
            downloadEngine.getCacheSize(it.unitVersion.toInt(), it.unitId.toString())
        }
        val total = fileList.sumOf { it.fileSize }
        totalSize = total
        downloadedSize = prepareSize
        LogUtil.info(TAG, "execute $groupName enableCellular: $enable4G")

        // 所有文件均为低优先级时不启动下载，直接完成
        if (fileList.none { it.autoDownloadPriority != DEFAULT_PRIORITY_LOW }) {
            finished = true
            completeDownload()
            return
        }

        // Slices are built from the lowest up so that each constructor can be given the next lower
        // slice.
        val lowPriorityTask = LowPrioritySliceTask(
            context,
            groupName,
            request,
            filterByPriority(DEFAULT_PRIORITY_LOW),
            this
        )
        val midPriorityTask = MiddlePrioritySliceTask(
            context,
            groupName,
            request,
            filterByPriority(DEFAULT_PRIORITY_MID),
            this,
            lowPriorityTask
        )
        val highPriorityTask = HighPrioritySliceTask(
            context,
            groupName,
            request,
            filterByPriority(DEFAULT_PRIORITY_HIGH),
            this,
            midPriorityTask
        )
        // Cleared first so that a retry does not keep slices from an earlier run.
        priorityTasks.clear()
        priorityTasks.add(highPriorityTask)
        priorityTasks.add(midPriorityTask)
        priorityTasks.add(lowPriorityTask)
        // All three slices share one listener and the same network permission.
        for (task in priorityTasks) {
            task.callback = this.priorityListener
            task.allowAllNetworks = enable4G
        }
        finished = false
        startTime = System.currentTimeMillis()
        this.enableCellular = enable4G
        // Only the high slice is started here; the middle and low slices are reached only through
        // the references passed to their constructors.
        highPriorityTask.startDownload()
    }

    /**
     * 根据优先级筛选出文件列表
     */
    private fun filterByPriority(priority: Int): ArrayList<AIFile> {
        // The result is a fresh mutable copy, so a slice never holds fileList itself.
        val models = fileList.filter { it.autoDownloadPriority == priority }
        val sublist = arrayListOf<AIFile>()
        sublist.addAll(models)
        return sublist
    }

    override fun retry() {
        LogUtil.debug(TAG, "retry $groupName")
        // This reuses enableCellular from the last execute call, which is false if execute never
        // ran.
        execute(enableCellular)
    }

    /**
     * 取消操作
     */
    override fun cancel() {
        LogUtil.debug(TAG, "cancel $groupName")
        // The group is removed from the engine before listeners hear the cancel and the state is
        // cleared.
        downloadEngine.removeGroup(
            groupName, true, true, null
        )
        notifyCancel()
        reset()
    }

    /**
     * 重置状态
     */
    override fun reset() {
        super.reset()
        priorities.clear()
        // Each slice's reportedFiles is cleared before the slices are dropped, so a later execute
        // starts with new, empty slices.
        priorityTasks.forEach {
            it.reportedFiles.clear()
        }
        priorityTasks.clear()
    }

    /**
     * 完成下载操作
     */
    fun completeDownload() {
        val localSize = fileList.sumOf {
            downloadEngine.getCacheSize(it.unitVersion.toInt(), it.unitId.toString())
        }
        // showUi is true when downloadedSize is above 0, and that count includes bytes already
        // cached at execute. notifyStatus then marks the task finished.
        notifySuccess(totalSize, localSize, downloadedSize > 0)
        notifyStatus(6)
    }

    /**
     * 计算本地文件大小
     */
    override fun getLocalSize(): Long {
        // notifyFail uses this sum to work out the remaining bytes shown in the UI.
        return fileList.sumOf {
            downloadEngine.getCacheSize(it.unitVersion.toInt(), it.unitId.toString())
        }
    }
}
