/*
 * Defers a heavy download by the delay that the config's computeDelayIfNeed returns, unless the
 * random-time flag is already stored. When that call's first value is true, it schedules the
 * download here and fails the check, so onUnsatisfied only logs.
 */
package app.condition

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext

/**
 * 深夜时间段不下大文件
 */
class HeavyNighttimeConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        if (HeavyRandomTimeConditionHandler().isSatisfied(downloadContext)) {
            LogUtil.i(TAG, "checkCondition:already random")
            return true
        }

        val heavyUpdateConfig = downloadContext.heavyUpdateConfig
        // && binds tighter than ||, so this passes when the config is null, or when nightPriority
        // is off and weightRandom is not true.
        if (heavyUpdateConfig == null || !heavyUpdateConfig.nightPriority && heavyUpdateConfig.randomSettings?.weightRandom != true) {
            return true
        }

        val pair = heavyUpdateConfig?.computeDelayIfNeed()
        if (pair?.first == true) {
            LogUtil.warn(
                TAG, "checkCondition ${downloadContext.sizeLimit} delay to early morning"
            )
            downloadContext.scheduleDownload(pair.second)
            return false
        }
        return true
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        LogUtil.warn(TAG, "handCheckFailure")
    }

    companion object {
        private const val TAG = "HeavyNighttimeConditionHandler"
    }
}
