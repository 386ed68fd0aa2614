/*
 * Sends statistics in two ways: stats records go straight to StatsLog unless a recent-report time
 * check skips them, and Report objects become delayed ReportTask runs on a one-thread scheduler.
 * ReportTask posts the report over HTTP. On failure, ReportCallback calls scheduleReport again
 * with a longer delay, so the delay value carries the retry state through all three classes.
 */
package com.oplus.rensalia.statistical.quality

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.statistical.data.report.AcdpConfigReport
import com.oplus.rensalia.statistical.data.report.Report
import com.oplus.wrapper.util.StatsLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.report.StatisticListener
import app.stats.StatsRecord
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AISystemReporter : StatisticListener, KoinComponent {
    private val scheduler = Executors.newScheduledThreadPool(1)
    private val appContext: Context by inject()

    override fun onStatistic(sr: StatsRecord) {
        // A lastReportTime of -1 means unset; once it is set, a write within 5000 ms of it is
        // dropped.
        if (lastReportTime != -1L && System.currentTimeMillis() - lastReportTime < 5000L) {
            LogUtil.i(TAG, "oStatsInferReport, reporting time is less than the interval time, return")
            return
        }
        StatsLog.write(sr.buildStatsEvent())
    }

    override fun onReport(unitReport: Report) {
        // Only AcdpConfigReport is sent, at once with delay 0, with the base address passed as env
        // and the path as url; other report types match no branch and are ignored.
        when (unitReport) {
            is AcdpConfigReport ->
                scheduleReport(
                    unitReport,
                    "https://report.example/clientCommunicate",
                    "/passage/unCrypt/acdpCheck",
                    appContext,
                    0L
                )
        }
    }

    @Volatile
    private var lastReportTime: Long = -1L

    fun reportAsync(task: () -> Report?) {
        CoroutineScope(Dispatchers.IO).launch {
            // The task runs on the IO dispatcher, so it may block; a null result sends nothing.
            val report = task()
            if (report != null) {
                onReport(report)
            }
        }
    }

    fun scheduleReport(
        report: Report, env: String, url: String, context: Context,
        delay: Long
    ) {
        // The delay is stored in the task as well as used for scheduling, because ReportCallback
        // picks its next retry step from it.
        val encodedData = ReportTask(delay, context, report, this, env, url)
        scheduler.schedule(encodedData, delay, TimeUnit.MILLISECONDS)
    }

    companion object {
        internal const val TAG = "AISystemReporter"
    }
}
