/*
 * Reacts to screen events once at least one auto-download has succeeded. A ScreenEvent with
 * nonzero state gives ScreenMonitorJobs a block that reports onConditionNotSatisfied. A state of 0
 * cancels the job stored under this monitor's tag. Subscription and callback handling follow the
 * same start and stop pattern as the battery monitor.
 */
package com.oplus.rensalia.download.strategy.monitor

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ScreenMonitorJobs
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import app.event.AIEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import dratelin.event.ScreenEvent

/**
 * 屏幕状态变化事件监听：状态不为 0 时调度打断任务，状态为 0 时取消该任务
 */
class ScreenMonitor : JobMonitor, KoinComponent {

    private class ScreenSubscriber : EventSubscriber {
        var callback: MonitorCallback? = null

        override fun observable(): Array<EventId> {
            return arrayOf(EventId.SCREEN)
        }

        override fun onEvents(events: List<AIEvent>) {
            // Only the first event is used, and empty batches or batches before any successful
            // auto-download are dropped.
            events.firstOrNull() ?: return
            if (!AutoDownloadUnitStore.isAutoDownloadSuccessOnce()) {
                return
            }

            val event = events.first()
            if (event is ScreenEvent && event.state != 0) {
                // The callback is read when the block runs, so if stopMonitoring has cleared it by
                // then, nobody is notified.
                ScreenMonitorJobs.scheduleScreenMonitor {
                    LogUtil.p(TAG, "onEvents:screen not satisfied")
                    callback?.onConditionNotSatisfied(TAG)
                }
            } else if (event is ScreenEvent) {
                // If no job is stored under the key "ScreenMonitor", there is nothing to cancel.
                ScreenMonitorJobs.jobs[TAG]?.cancel()
            }
        }
    }

    private val subscriber by lazy {
        ScreenSubscriber().apply { callback = null }
    }

    private val eventBus: EventScheduler by inject()

    override fun startMonitoring(callback: CenterMonitorCallback) {
        if (subscriber.callback == null) {
            subscriber.callback = callback
        }
        eventBus.registerSubscriber(subscriber)
    }

    override fun stopMonitoring() {
        eventBus.unregisterSubscriber(subscriber)
        subscriber.callback = null
    }

    companion object {
        private const val TAG = "ScreenMonitor"
    }
}
