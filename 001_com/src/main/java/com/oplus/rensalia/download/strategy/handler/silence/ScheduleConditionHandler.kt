/*
 * Download condition that passes only when the system JobScheduler has no pending job with ID
 * 1004. When the check fails, onUnsatisfied records that outcome through
 * AutoDownloadResultCollector.
 */
package com.oplus.rensalia.download.strategy.handler.silence

import android.app.job.JobScheduler
import android.content.Context
import app.autodownload.AutoDownloadResultCollector
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import org.koin.core.component.inject
import tracking.TrackDataSink

class ScheduleConditionHandler : DownloadConditionHandler() {

    companion object {
        private const val TAG = "ScheduleConditionHandler"
    }

    private val downloadCallback: TrackDataSink by inject()

    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        val jobScheduler =
            downloadContext.context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // 1004 为自动下载任务的 JobId
        val hasDownloadJob = jobScheduler.getPendingJob(1004) == null
        LogUtil.i(TAG, "checkCondition: no download job = $hasDownloadJob")
        return hasDownloadJob
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.i(TAG, "checkCondition,already has autoDownload pending job ")
        // The injected TrackDataSink itself is passed as the fourth argument of
        // trackAutoDownloadResult.
        val limitTime = downloadCallback

        // Arguments are the fixed code 10, the context's retry count and the success time read
        // from AutoDownloadUnitStore at this moment.
        AutoDownloadResultCollector.trackAutoDownloadResult(
            10,
            downloadContext.retryTime,
            AutoDownloadUnitStore.getUnitsDownloadSuccessTime(),
            limitTime
        )
    }
}
