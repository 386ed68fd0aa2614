package com.oplus.rensalia.base.utils

import com.oplus.rensalia.base.thread.DownloadThreadScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Delayed jobs of the screen monitor, keyed by the monitor's tag. Scheduling again replaces the
 * pending job; cancelling the stored job before its delay ends keeps the action from running.
 */
object ScreenMonitorJobs {
    private const val SCREEN_MONITOR = "ScreenMonitor"

    /**
     * The screen has to stay in its non-quiet state this long before the action runs.
     */
    private const val SCREEN_MONITOR_DELAY = 60 * 1000L

    val jobs = ConcurrentHashMap<String, Job>()

    fun scheduleScreenMonitor(delayTime: Long = SCREEN_MONITOR_DELAY, action: () -> Unit) {
        jobs.remove(SCREEN_MONITOR)?.cancel()
        jobs[SCREEN_MONITOR] = DownloadThreadScope.DOWNLOAD.launch {
            DelayedJob(delayTime, action, SCREEN_MONITOR).run()
        }
    }
}
