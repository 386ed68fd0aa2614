/*
 * Runs background work for scheduled Android jobs, choosing the work by job id. Ids 2000 and 2001
 * hand a Stamp and an empty Pack to AIDelegate. Ids 2003, 2004 and 2005 dispatch an event, clear
 * stats records or start the download cleaner. All five of these run in a coroutine on
 * DefaultThreadScope.DEFAULT, return true, and call jobFinished without asking for a reschedule
 * once the work returns. Id 1003 and every other id dispatch a ScheduleEvent on the calling thread
 * and return false. The three collaborators come from Koin.
 */
package com.oplus.rensalia.dratelin.job

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Bundle
import android.util.Log
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.dratelin.EventScheduler
import download.DownloadManagerService
import dratelin.event.ScheduleEvent
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.report.DumpHandler

class AIJobService : JobService(), KoinComponent {

    /**
     * Koin's inject() is lazy, so each collaborator is resolved on its first use, inside whichever
     * branch first touches it.
     */
    private val eventProcessor: EventScheduler by inject()
    private val statsCacheManager: DumpHandler by inject()
    private val downloadFileCleaner: DownloadManagerService by inject()

    /**
     * Returning true tells the system the work goes on elsewhere and must end with jobFinished.
     * Returning false marks the job done at once. A null params has no jobId, so it falls to the
     * else branch and only logs.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        LogUtil.debug(TAG, "onStartJob: ${params?.jobId}")
        when (params?.jobId) {
            // delegate only
            2000 -> {
                DefaultThreadScope.DEFAULT.launch {
                    LogUtil.info(TAG, "onStartJob, job uninstall legacy, delegate, id: ${params?.jobId}")
                    // The stamp carries TAG and two identifier strings. The pack wraps a new empty
                    // Bundle, so no arguments travel with it.
                    val stamp = Stamp(TAG, "ai::processor::unit_manager", "ai::event::cleanse_legacy")
                    val pack = Pack(Bundle())
                    AIDelegate.delegate(pack, stamp)
                    jobFinished(params, false)
                    LogUtil.info(TAG, "onStartJob, jobFinished: ${params?.jobId}")
                }
                return true
            }

            // Same flow as 2000; only the third stamp string differs.
            2001 -> {
                DefaultThreadScope.DEFAULT.launch {
                    LogUtil.info(TAG, "onStartJob, job uninstall old version, delegate, id: ${params?.jobId}")
                    val stamp = Stamp(
                        TAG,
                        "ai::processor::unit_manager",
                        "ai::event::cleanse_old_version_and_disable_units"
                    )
                    val pack = Pack(Bundle())
                    AIDelegate.delegate(pack, stamp)
                    jobFinished(params, false)
                    LogUtil.info(TAG, "onStartJob, jobFinished: ${params?.jobId}")
                }
                return true
            }

            // job task
            2003 -> {
                DefaultThreadScope.DEFAULT.launch {
                    // The message is built and logged only when LogUtil's level admits INFO.
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i(
                            "RensaLia-$TAG",
                            "onStartJob, job cleanse config change log cache, id: ${params?.jobId}"
                        )
                    }
                    // The event id is the same number as the job id.
                    eventProcessor.dispatchEvent(ScheduleEvent(2003))
                    jobFinished(params, false)
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i("RensaLia-$TAG", "onStartJob, jobFinished: ${params?.jobId}")
                    }
                }
                return true
            }

            2004 -> {
                DefaultThreadScope.DEFAULT.launch {
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i("RensaLia-$TAG", "onStartJob, job cleanse call stats cache, id: ${params?.jobId}")
                    }
                    statsCacheManager.cleanseRecord()
                    jobFinished(params, false)
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i("RensaLia-$TAG", "onStartJob, jobFinished: ${params?.jobId}")
                    }
                }
                return true
            }

            2005 -> {
                DefaultThreadScope.DEFAULT.launch {
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i("RensaLia-$TAG", "onStartJob, job cleanse old download file, id: ${params?.jobId}")
                    }
                    downloadFileCleaner.start()
                    jobFinished(params, false)
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i("RensaLia-$TAG", "onStartJob, jobFinished: ${params?.jobId}")
                    }
                }
                return true
            }

            1003 -> {
                LogUtil.info(TAG, "onStartJob: execute download plugin job")
                // The unit ids are read from the job extras and copied into a fresh Bundle under
                // the same key. For example, extras [3, 7] become a 1003 event carrying [3, 7]. A
                // missing key or an empty array only logs a warning.
                val downloadUnits = params?.extras?.getIntArray("key_need_download_units")
                if (downloadUnits != null && downloadUnits.isNotEmpty()) {
                    val event = ScheduleEvent(1003)
                    val bundle = Bundle()
                    bundle.putIntArray("key_need_download_units", downloadUnits)
                    event.bundle = bundle
                    eventProcessor.dispatchEvent(event)
                } else {
                    LogUtil.warn(TAG, "onStartJob:download units null")
                }
                // Dispatch has already run on this thread, so the job is reported finished whether
                // or not an event went out.
                return false
            }

            // schedule update
            else -> {
                if (LogUtil.logLevel <= Log.INFO) {
                    Log.i(
                        "RensaLia-$TAG",
                        "onStartJob, schedule update branch, post event, job id: ${params?.jobId}"
                    )
                }
                // The job id is forwarded unchanged as the event id; for example, job 42 becomes
                // ScheduleEvent(42).
                if (params != null) {
                    eventProcessor.dispatchEvent(ScheduleEvent(params.jobId))
                }
                return false
            }
        }
    }

    /**
     * Returning false asks for no reschedule after a stop. Coroutines already launched are not
     * cancelled here.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        LogUtil.debug(TAG, "onStopJob")
        return false
    }

    companion object {
        /**
         * Used as the log tag and as the first Stamp argument.
         */
        const val TAG = "AIJobService"
    }
}
