/*
 * Turns transfer events from the priority slices into calls on a PriorityDownloadTask, updating
 * its counters or invoking its notify methods. Cancel and fail also report final status 8 or 7. On
 * success with auto install enabled, every file must be locally installed before the group's
 * preload unit names are sent through AIDelegate and the task completes. Without auto install, the
 * task completes directly.
 */
package com.oplus.rensalia.download.manager.task

import android.os.Bundle
import app.callback.TransferListener
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import app.download.request.DownloadRequest
import com.oplus.aiunit.configuration.data.QueryFilter

/**
 * 优先级下载监听
 * 区别：
 * 1. 完成后校验模型是否已安装
 * 2. 完成后支持触发预加载
 */
internal class PriorityDownloadListener(
    private val groupName: String, private val task: PriorityDownloadTask,
    private val request: DownloadRequest
) :
    TransferListener {

    /**
     * 下载前
     */
    override fun onPrepare() {
        task.notifyPrepare(task.totalSize, task.downloadedSize)
    }

    /**
     * 下载结束
     */
    override fun onFinish() {
        // A finish event reports prepare again, with the task's current totals rather than any new
        // values.
        task.notifyPrepare(task.totalSize, task.downloadedSize)
    }

    /**
     * 下载取消
     */
    override fun onCancel() {
        LogUtil.debug("PriorityDownloadTask", "onCancel group $groupName")
        task.notifyCancel()
        task.notifyStatus(8)
    }

    /**
     * 下载失败
     */
    override fun onFail(errorCode: Int, message: String?) {
        LogUtil.debug("PriorityDownloadTask", "onFail group $groupName $errorCode")
        task.notifyFail(errorCode)
        task.notifyStatus(7)
    }

    /**
     * 下载进展
     */
    override fun onProgress(totalSize: Long, downloadSize: Long, speed: Long) {
        // The reported downloadSize is added to the task's running count, while listeners get the
        // raw values as passed in.
        task.downloadedSize += downloadSize
        task.notifyProgress(totalSize, downloadSize, speed)
    }

    /**
     * 下载开始
     */
    override fun onStart() {
        task.notifyStart(task.totalSize, task.downloadedSize)
    }

    /**
     * 下载成功
     */
    override fun onSuccess() {
        LogUtil.debug("PriorityDownloadTask", "onSuccess group $groupName")
        if (request.enableAutoInstall) {
            for (file in task.fileList) {
                // The first file that is not installed turns success into failure code 120 with
                // status 7, and completeDownload is never reached.
                if (!task.localUnitChecker.isLocalInstalled(file.unitId.toString())) {
                    task.notifyFail(120)
                    task.notifyStatus(7)
                    return
                }
            }
            // The last argument is true only when the request type is 0; a null result leaves the
            // name list empty.
            val configs =
                task.unitConfigManager.queryPreloadUnitConfig(
                    groupName, QueryFilter.default(),
                    request.getRequestType() == 0
                )
            val unitNames = arrayListOf<String>()
            configs?.forEach {
                unitNames.add(it.unitName)
            }
            val bundle = Bundle()
            bundle.putStringArrayList("unit_name_list", unitNames)
            val pack = Pack(bundle)
            // The stamp addresses driveUnits on the unit manager processor, which receives the
            // names under unit_name_list.
            val stamp = Stamp(
                TAG,
                "ai::processor::unit_manager", "driveUnits"
            )
            AIDelegate.delegate(pack, stamp)
            task.completeDownload()
        } else {
            task.completeDownload()
        }
    }

    companion object {
        private const val TAG = "PriorityDownloadTask"
    }
}
