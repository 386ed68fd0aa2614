/*
 * Schedules a delayed background job for the first download through EventScheduler. The delay
 * comes from the config's first download limit, and the job asks for Wi-Fi and a battery that is
 * not low.
 */
package com.oplus.rensalia.download.strategy.nearx

import android.app.job.JobInfo
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.oplus.rensalia.base.store.FirstDownloadLimit
import com.oplus.rensalia.base.store.UnitUpdateConfig
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.EventScheduler
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * 自动下载策略组件，负责调度首次下载任务。
 *
 */
class FirstDownloadChecker(
    private val config: UnitUpdateConfig?
) : KoinComponent {

    companion object {
        private const val TAG = "FirstRunningChecker"

        fun scheduleProperJob(checker: FirstDownloadChecker) {
            // A null config or missing limit falls back to a default FirstDownloadLimit.
            val limit = checker.config?.firstDownloadLimit
                ?: FirstDownloadLimit()
            // retryPeriod 以分钟为单位
            val delay = limit.retryPeriod * 60000L
            LogUtil.info(TAG, "scheduleProperJob job delay:$delay ms")
            val networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
            checker.get<EventScheduler>().scheduleJob(
                jobId = 2002,
                delayMs = delay,
                replace = false,
            ) {
                it.setRequiredNetwork(networkRequest)
                it.setRequiresBatteryNotLow(true)
                it.setPriority(JobInfo.PRIORITY_HIGH)
            }
        }
    }
}
