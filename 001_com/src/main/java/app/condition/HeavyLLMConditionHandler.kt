/*
 * Fails a heavy download while the TaskStateStore, fetched from the Koin global container, holds
 * any enabled task other than the exempt ones. On failure it reschedules after retryDelayMinute
 * minutes, with a default of 15.
 */
package app.condition

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandler
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.aiunit.schedule.TaskStateStore
import org.koin.core.context.GlobalContext

/**
 * 判断大模型是否在运行的条件判断器
 */
class HeavyLLMConditionHandler : DownloadConditionHandler() {
    override fun isSatisfied(downloadContext: DownloadContext): Boolean {
        val taskStateStore = GlobalContext.get().get<TaskStateStore>()
        // A task is exempt if its oapApi is ai_caption or its oapName is speech_asr_pro, since one
        // match is enough. An empty or all-disabled task list passes.
        if (taskStateStore.getTasks().filter {
                it.enabled
            }.none {
                it.oapApi != "ai_caption" && it.oapName != "speech_asr_pro"
            }) {
            return true
        }
        LogUtil.i(TAG, "checkCondition: LLM running")
        return false
    }

    override fun onUnsatisfied(downloadContext: DownloadContext) {
        downloadContext.scheduleDownload(
            (downloadContext.heavyUpdateConfig?.retryDelayMinute
                ?: DEFAULT_RETRY_DELAY_MINUTE) * MINUTE_MILLIS
        )
    }

    companion object {
        private const val TAG = "HeavyLLMConditionHandler"
        private const val DEFAULT_RETRY_DELAY_MINUTE = 15
        private const val MINUTE_MILLIS = 60_000L
    }
}
