/*
 * Handles the lifecycle of a heavy-unit download started through UnitDownLoadManager. When the
 * download prepares, it starts the manager's heavy monitor with a nested callback. That callback
 * pauses the download under the "heavy_scene" tag and reschedules it once a monitored condition
 * fails. Success, failure and cancel each clear the stored "already_set_heavy_auto_download_job"
 * flag, reset the manager's downloading flag and then tell the monitor the job is finished; only
 * failure also reschedules.
 */
package com.oplus.rensalia.download.strategy

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.download.strategy.monitor.MonitorCallback
import com.oplus.rensalia.download.core.DownloadListener

private const val TAG = "UnitDownLoadManager"

internal class HeavyDownloadCallback(
    private val downloadManager: UnitDownLoadManager,
    private val downloadContext: DownloadContext
): DownloadListener {
    /**
     * Read once at construction from the context's lazily created store, so every callback in this
     * class writes to the same store.
     */
    private val autoDownloadStore = downloadContext.updateStore
    override fun onPrepare(fileSize: Long, downloaded: Long) {
        LogUtil.info(TAG, "autoDownloadHeavyFile: download start")
        val callback = HeavyConditionCallback(downloadManager, downloadContext)
        // 开始监听
        downloadManager.heavyMonitor.startMonitoring(downloadContext, callback)
    }

    override fun onStart(fileSize: Long, downloaded: Long) {

    }

    override fun onProgress(increase: Long, downloaded: Long, total: Long) {
    }

    override fun onSuccess(fileSize: Long, downloaded: Long, breakpoint: Boolean) {
        LogUtil.info(
            TAG,
            "autoDownloadHeavyFile onSuccess fromBreakpoint: $breakpoint"
        )
        autoDownloadStore.getCommonRW().putBoolean("already_set_heavy_auto_download_job", false)
        downloadManager.downloading.set(false)
        // 监听结束
        downloadManager.heavyMonitor.notifyJobFinished()
    }

    override fun onFail(errorCode: Int) {
        LogUtil.error(TAG, "autoDownloadHeavyFile onFail $errorCode")
        autoDownloadStore.getCommonRW().putBoolean("already_set_heavy_auto_download_job", false)
        downloadManager.downloading.set(false)
        // scheduleDownload sets the flag back to true, so after a failure the flag ends up true
        // even though it was cleared just above.
        downloadContext.scheduleDownload()
        // 监听结束
        downloadManager.heavyMonitor.notifyJobFinished()
    }

    override fun onCancel() {
        autoDownloadStore.getCommonRW().putBoolean("already_set_heavy_auto_download_job", false)
        downloadManager.downloading.set(false)
        downloadManager.heavyMonitor.notifyJobFinished()
    }

    override fun onInstall() {

    }

    // 检测到条件不满足时，暂停下载并重新调度
    private class HeavyConditionCallback(
        private val manager: UnitDownLoadManager,
        private val downloadContext: DownloadContext
    ) :
        MonitorCallback {

        override fun onConditionNotSatisfied(tag: String) {
            LogUtil.info(TAG, "onConditionNotSatisfied")
            // 进行暂停操作
            manager.aiDownloadManager.pause("heavy_scene")
            // Reschedules with the context's default heavy delay, which also marks the heavy job
            // as already set in the store.
            downloadContext.scheduleDownload()
        }
    }
}
