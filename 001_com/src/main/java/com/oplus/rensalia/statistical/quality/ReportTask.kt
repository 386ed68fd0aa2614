/*
 * Runnable run by the reporter's scheduler: it serialises the report, builds a request through
 * OkHttpHelper, and enqueues it with a ReportCallback. That callback carries the same delay, env
 * and url, so it can schedule retries.
 */
package com.oplus.rensalia.statistical.quality

import android.content.Context
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.statistical.data.report.Report
import com.oplus.rensalia.statistical.quality.http.OkHttpHelper
import okhttp3.OkHttpClient

class ReportTask(
    val delay: Long,
    val context: Context,
    val report: Report,
    val reporter: AISystemReporter,
    val env: String,
    val url: String,
) : Runnable {
    override fun run() {
        try {
            val encodedData = report.toReportJsonData()
            // The report is encoded before this check; an empty env stops the task with no
            // callback, so no retry is scheduled either.
            if (env.isEmpty()) {
                LogUtil.i(AISystemReporter.TAG, "env is empty, stop report task")
                return
            }
            val request = OkHttpHelper.buildRequest(context, encodedData, env, url)
            val client: OkHttpClient = OkHttpHelper.client
            LogUtil.i(AISystemReporter.TAG, "report, start report, delay is $delay, ${report.logInfo}")
            // enqueue returns at once, and the callback then runs on OkHttp's own threads rather
            // than the scheduler thread.
            client.newCall(request).enqueue(
                ReportCallback(
                    delay,
                    context,
                    report,
                    reporter,
                    env,
                    url
                )
            )
        } catch (e: Throwable) {
            // Any error while encoding or building the request is only logged; no callback exists
            // yet, so this attempt is not retried.
            LogUtil.e(AISystemReporter.TAG, "report task failed", e)
        }
    }
}
