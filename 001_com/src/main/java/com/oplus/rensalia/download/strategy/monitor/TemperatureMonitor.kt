/*
 * Watches temperature events and reports an unmet condition when the device runs too hot during a
 * download. startMonitoring attaches the center's callback to one lazily built
 * TemperatureSubscriber and registers it with the EventScheduler. onEvents then compares the
 * delivered temperature with a limit. stopMonitoring unregisters the subscriber and clears its
 * callback, so late events report nothing.
 */
package com.oplus.rensalia.download.strategy.monitor

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.rensalia.dratelin.data.EventId
import app.event.AIEvent
import dratelin.event.TemperatureEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 温度监视器
 *
 */
class TemperatureMonitor : JobMonitor, KoinComponent {
    private val stateBoardLazy = inject<SystemStateProvider>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val temperatureSubscriber = lazy { TemperatureSubscriber(stateBoardLazy.value) }
    private val stateBoardManagerLazy = inject<EventScheduler>(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    override fun startMonitoring(callback: CenterMonitorCallback) {
        // An already set callback is kept; stopMonitoring clears it, so each new run gets its own.
        if (temperatureSubscriber.value.callback == null) {
            temperatureSubscriber.value.callback = callback
        }
        stateBoardManagerLazy.value.registerSubscriber(temperatureSubscriber.value)
    }

    override fun stopMonitoring() {
        stateBoardManagerLazy.value.unregisterSubscriber(temperatureSubscriber.value)
        temperatureSubscriber.value.callback = null
    }

    companion object {
        private const val TAG = "TemperatureMonitor"
        private const val TEMPERATURE_UPPER_LIMIT = 43.0f
    }

    class TemperatureSubscriber(private val stateBoard: SystemStateProvider) : EventSubscriber {
        var callback: MonitorCallback? = null

        override fun observable(): Array<EventId> {
            return arrayOf(EventId.TEMPERATURE)
        }

        override fun onEvents(events: List<AIEvent>) {
            // Only the first event in a batch is examined; an empty batch returns at once.
            val event = events.firstOrNull() ?: return
            // No check is made until auto download has succeeded at least once.
            if (!AutoDownloadUnitStore.isAutoDownloadSuccessOnce()) {
                return
            }
            // 处于该状态时放宽温度上限
            val temperatureGap = if ((stateBoard.getSleepState()?.state ?: 0L) != 0L) {
                TEMPERATURE_UPPER_LIMIT.let { it + 3 }
            } else {
                TEMPERATURE_UPPER_LIMIT
            }
            if (event is TemperatureEvent && event.currentTemperature > temperatureGap) {
                LogUtil.warn(TAG, "onEvents:temperature higher than $temperatureGap")
                callback?.onConditionNotSatisfied("TemperatureMonitor")
            }
        }
    }
}
