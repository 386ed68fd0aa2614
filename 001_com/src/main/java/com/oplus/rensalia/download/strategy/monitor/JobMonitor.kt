/*
 * Contract for a watcher that reports unmet conditions through CenterMonitorCallback until it is
 * stopped.
 */
package com.oplus.rensalia.download.strategy.monitor

interface JobMonitor {
    fun startMonitoring(callback: CenterMonitorCallback)
    fun stopMonitoring()
}
