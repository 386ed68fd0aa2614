/*
 * Interrupts downloads when a large-model task reports that it is running. startMonitoring hands
 * stateListener to TaskStateStore.forEachTask. stopMonitoring hands the same listener instance to
 * forEachTaskReverse and then drops the callback.
 */
package com.oplus.rensalia.download.strategy.monitor

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.schedule.TaskStateStore
import com.oplus.aiunit.schedule.data.OapInfo
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LLMMonitor : JobMonitor, KoinComponent {

    private var callback: MonitorCallback? = null
    private val scheduleManager by inject<TaskStateStore>()

    // 大模型任务运行时（字幕与 speech_asr_pro 除外）打断下载
    private val stateListener = { info: OapInfo, isRunning: Boolean ->
        if (info.enabled && info.oapApi != "ai_caption" &&
            info.oapName != "speech_asr_pro" && isRunning
        ) {
            LogUtil.p(TAG, "onEvents:llm not satisfied")
            callback?.onConditionNotSatisfied(TAG)
        }
    }

    override fun startMonitoring(callback: CenterMonitorCallback) {
        // Only the first callback since the last stop is kept.
        if (this.callback == null) {
            this.callback = callback
        }
        scheduleManager.forEachTask(stateListener)
    }

    override fun stopMonitoring() {
        scheduleManager.forEachTaskReverse(stateListener)
        this.callback = null
    }

    companion object {
        private const val TAG = "LLMMonitor"
    }
}
