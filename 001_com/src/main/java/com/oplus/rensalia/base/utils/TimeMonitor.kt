/*
 * Measures elapsed wall-clock time in milliseconds. start records the start time and clears
 * duration, and stop stores the time since the last start.
 */
package com.oplus.rensalia.base.utils

open class TimeMonitor(auto: Boolean = true) {
    @Volatile
    var startTime = 0L
        private set

    @Volatile
    var duration = 0L

    init {
        // With the default true, timing starts at construction.
        if (auto) {
            start()
        }
    }

    @Synchronized
    fun start(): Long {
        duration = 0
        startTime = System.currentTimeMillis()
        return startTime
    }

    @Synchronized
    fun stop(): Long {
        val endTime = System.currentTimeMillis()
        duration = endTime - startTime
        return endTime
    }

    /**
     * Every call measures from the same startTime, so repeated calls return growing totals rather
     * than laps.
     */
    fun time(): Long {
        stop()
        return duration
    }
}
