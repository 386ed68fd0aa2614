/*
 * Listener with two callbacks, one receiving a StatsRecord, the other a Report.
 */
package app.report

import app.stats.StatsRecord
import com.oplus.rensalia.statistical.data.report.Report

interface StatisticListener {
    fun onStatistic(record: StatsRecord)
    fun onReport(report: Report)
}
