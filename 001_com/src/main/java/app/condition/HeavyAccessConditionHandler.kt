/*
 * Decides whether a heavy download may start. It passes only when there are files with a positive
 * size limit, an automatic download has succeeded once, at least one configured scene survives the
 * per-scene switch filter, and no job with id 1005 is pending in the JobScheduler. Each check logs
 * its reason and returns false at the first failure, and onUnsatisfied only logs without
 * scheduling anything.
 */
package app.condition

import android.app.job.JobScheduler
import android.content.Context
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext

/**
 * 是否允许大文件下载
 */
class HeavyAccessConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        if (downloadContext.fileList.isEmpty() || downloadContext.sizeLimit <= 0) {
            LogUtil.i(TAG, "checkCondition: no heavy files")
            return false
        }

        val autoDownloadStore = downloadContext.updateStore
        if (!autoDownloadStore.isAutoDownloadSuccessOnce()) {
            LogUtil.i(TAG, "checkCondition: first download not finish")
            return false
        }

        if (downloadContext.heavyUpdateConfig?.scenes.isNullOrEmpty()) {
            LogUtil.warn(TAG, "checkCondition,need download scenes null")
            return false
        }

        // toMutableSet makes a new set, so duplicate scenes collapse and removals leave the
        // config's list untouched; e.g. scenes [a, b, a] with b at state 1 leave {a}.
        val needDownLoad = downloadContext.heavyUpdateConfig?.scenes?.toMutableSet()
        val toRemove = mutableListOf<String>()
        needDownLoad?.forEach {
            // scenes whose switch state is 1 are left out of the download
            if (SwitchCompat.getLocalUserState(it) == 1) {
                toRemove.add(it)
            }
        }
        needDownLoad?.removeAll(toRemove)
        if (needDownLoad.isNullOrEmpty()) {
            LogUtil.warn(TAG, "checkCondition,after filter,need download scenes empty")
            return false
        }

        val jobScheduler = downloadContext.context.getSystemService(
            Context.JOB_SCHEDULER_SERVICE
        ) as JobScheduler
        // While a job with this id is pending, the check returns false, so a second heavy job is
        // not started on top of it.
        val hasHeavyJob = jobScheduler.getPendingJob(JOB_ID_DOWNLOAD_HEAVY) != null
        LogUtil.i(TAG, "checkCondition: has heavy job = $hasHeavyJob")
        return !hasHeavyJob
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.i(TAG, "handCheckFailure: condition check failed")
    }

    companion object {
        private const val TAG = "HeavyAccessConditionHandler"
        private const val JOB_ID_DOWNLOAD_HEAVY = 1005
    }
}
