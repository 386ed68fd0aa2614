/*
 * Watches battery events and reports a failed condition when a BatteryEvent says the device is not
 * charging, but only after an auto-download has succeeded at least once. startMonitoring stores
 * the callback on one lazily created subscriber and registers it with the EventScheduler.
 * stopMonitoring unregisters it and clears the callback, so the next start can set a new one.
 */
package com.oplus.rensalia.download.strategy.monitor

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import app.event.AIEvent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import dratelin.event.BatteryEvent

class BatteryMonitor : JobMonitor, KoinComponent {

    private class BatterySubscriber : EventSubscriber {
        /**
         * Non-null only while monitoring. When it is null, events are still checked but nobody is
         * notified.
         */
        var callback: MonitorCallback? = null

        override fun observable(): Array<EventId> {
            return arrayOf(EventId.BATTERY)
        }

        override fun onEvents(events: List<AIEvent>) {
            // Only the first event of a batch is checked, and an empty list is ignored.
            events.firstOrNull() ?: return
            if (!AutoDownloadUnitStore.isAutoDownloadSuccessOnce()) {
                return
            }
            val event = events.first()
            if (event is BatteryEvent && !event.isCharging) {
                LogUtil.p(TAG, "onEvents:battery not charging")
                callback?.onConditionNotSatisfied(TAG)
            }
        }
    }

    private val subscriber by lazy {
        BatterySubscriber().apply { callback = null }
    }

    private val eventBus: EventScheduler by inject()

    override fun startMonitoring(callback: CenterMonitorCallback) {
        // A callback already in place is kept, so a second start without a stop does not replace
        // it.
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
        private const val TAG = "BatteryMonitor"
    }
}
