/*
 * Forwards the first unmet condition of a MonitorCenter run to the outer callback, then stops all
 * monitors.
 */
package com.oplus.rensalia.download.strategy.monitor

import com.oplus.rensalia.base.utils.LogUtil

class CenterMonitorCallback(
    private val center: MonitorCenter,
    private val callback: MonitorCallback
) : MonitorCallback {

    override fun onConditionNotSatisfied(tag: String) {
        // Atomic check-and-mark: when several monitors fire at once, only one passes.
        if (center.notified.getAndSet(true)) {
            LogUtil.info("MonitorCenter", "onConditionNotSatisfied:already notify")
            return
        }
        LogUtil.info("MonitorCenter", "onConditionNotSatisfied:notify checker")
        callback.onConditionNotSatisfied(tag)
        center.stopMonitors()
    }
}
