/*
 * Interrupts downloads while a blacklisted app is in the foreground. The subscriber gets
 * app-switch events from the EventScheduler. When an app comes to the front and its package is in
 * the update config's black app list, it calls onConditionNotSatisfied on the callback. Unlike the
 * battery and screen monitors, no earlier successful auto-download is required. Start and stop
 * work as in those monitors: the first callback is kept until stopMonitoring clears it.
 */
package com.oplus.rensalia.download.strategy.monitor

import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import app.event.AIEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import dratelin.event.AppSwitchEvent

/**
 * 监听当前前台应用，如果用户正在使用黑名单中的应用，则打断下载
 */
class ForegroundAppMonitor : JobMonitor, KoinComponent {

    private class ForegroundAppSubscriber : EventSubscriber {
        var callback: MonitorCallback? = null

        /**
         * Loaded on the first foreground event that reaches the blacklist check and then kept, so
         * later config changes are not seen by this subscriber.
         */
        private val updateConfig by lazy {
            CommonUnitStore.getUpdateConfig(BaseApplication.getApplication())
        }

        override fun observable(): Array<EventId> {
            return arrayOf(EventId.APP_SWITCH)
        }

        override fun onEvents(events: List<AIEvent>) {
            val event = events.firstOrNull() ?: return
            if (event is AppSwitchEvent) {
                LogUtil.i(TAG, "get foreground app: ${event.appPackage}")
                // Events for an app leaving the foreground are logged but never interrupt.
                if (!event.appFront) {
                    return
                }

                // A null config or a null list means no app is blacklisted, and the download
                // continues.
                val blackList = updateConfig?.blackApps
                if (blackList != null && blackList.contains(event.appPackage)) {
                    LogUtil.i(
                        TAG,
                        "foreground app: ${event.appPackage} in black list, skip update"
                    )
                    callback?.onConditionNotSatisfied(TAG)
                }
            }
        }
    }

    private val subscriber by lazy {
        ForegroundAppSubscriber()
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
        private const val TAG = "ForegroundAppMonitor"
    }
}
