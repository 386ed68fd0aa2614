/*
 * Starts update work by job id: 100 refreshes the route table, 101 runs a full version check
 * tagged as app start, and any other id does nothing.
 */
package com.oplus.rensalia.base.job

import android.app.job.JobParameters
import android.app.job.JobService

import com.oplus.rensalia.base.update.TriggerType
import com.oplus.rensalia.base.update.UpdateManager
import com.oplus.rensalia.base.utils.LogUtil

class UpdateJobService : JobService() {
    companion object {
        private const val TAG = "Update.UpdateJobService"
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        LogUtil.d(TAG, "onStartJob: ${params?.jobId}")
        when (params?.jobId) {
            100 -> {
                // 开始更新路由表
                UpdateManager.getInstance().updateRoute()
            }
            101 -> {
                // 开始检查所有版本
                UpdateManager.getInstance().checkAll(TriggerType.AppStart)
            }
        }
        // Returning false tells the scheduler the job is already finished, so the work started
        // here must not rely on the job staying alive.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        LogUtil.d(TAG, "onStopJob")
        return false
    }
}
