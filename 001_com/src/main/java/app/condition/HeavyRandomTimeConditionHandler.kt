/*
 * Passes only when the update store's common reader holds true for
 * already_set_heavy_auto_download_job. Otherwise onUnsatisfied schedules the download after a
 * random delay, drawn uniformly from zero inclusive up to 24 hours exclusive.
 */
package app.condition

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import kotlin.random.Random

/**
 * 是否设置了随机时间
 */
class HeavyRandomTimeConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        val autoDownloadStore = downloadContext.updateStore
        return autoDownloadStore.getCommonRW().getBoolean(KEY_ALREADY_SET_HEAVY_AUTO_DOWNLOAD_JOB, false)
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.i(TAG, "handCheckFailure,auto download not random,reschedule")
        val randomTime = Random.nextLong(0L, DAY_MILLIS)
        // E.g. a draw of 5,400,000 ms logs as 1.5 hour, because multiplying by 1.0 first keeps the
        // fraction.
        LogUtil.i(TAG, "handCheckFailure:delay ${randomTime * 1.0 / HOUR_MILLIS} hour")
        downloadContext.scheduleDownload(randomTime)
    }

    companion object {
        private const val TAG = "HeavyRandomTimeConditionHandler"
        private const val KEY_ALREADY_SET_HEAVY_AUTO_DOWNLOAD_JOB = "already_set_heavy_auto_download_job"
        private const val DAY_MILLIS = 86_400_000L
        private const val HOUR_MILLIS = 3_600_000L
    }
}
