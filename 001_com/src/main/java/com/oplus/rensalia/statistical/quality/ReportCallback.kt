/*
 * Handles the result of one queued HTTP report: a response is logged and closed, and an I/O
 * failure reschedules the same report through the reporter with the next delay in a fixed ladder.
 */
package com.oplus.rensalia.statistical.quality

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.statistical.data.report.Report
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ReportCallback(
    val delay: Long,
    val context: Context,
    val report: Report,
    val reporter: AISystemReporter,
    val env: String,
    val url: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.e(AISystemReporter.TAG, "onFailure, ${report.failureLogInfo}", e)
        // Retry with a growing delay; give up after the one-hour attempt
        when (delay) {
            // The ladder runs 0, 1 s, 60 s, 600 s, 3600 s, so at most four retries follow the
            // first try; any other delay value matches no branch.
            0L -> reporter.scheduleReport(report, env, url, context, 1000L)
            1000L -> reporter.scheduleReport(report, env, url, context, 60_000L)
            60_000L -> reporter.scheduleReport(report, env, url, context, 600_000L)
            600_000L -> reporter.scheduleReport(report, env, url, context, 3600_000L)
        }
        call.cancel()
    }

    override fun onResponse(call: Call, response: Response) {
        LogUtil.i(AISystemReporter.TAG, "onResponse, get statusCode: ${response.code}, ${report.logInfo}")
        // Closing the response releases its body and connection.
        response.close()
        call.cancel()
    }
}
