/*
 * Schedules work on the platform JobScheduler against AIJobService, and hands AIEvent objects out
 * to named subscribers on the EventThreadScope.EVENT coroutine scope. Subscribers sit in a
 * concurrent map by name. Each dispatch launches a coroutine that gives every subscriber only the
 * events whose ids it observes. Publishers are fetched from Koin once, in a coroutine started by
 * init, and each is told onRegister. Job calls catch and log any failure rather than throwing it.
 */
package com.oplus.rensalia.dratelin

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import app.event.AIEvent
import com.oplus.rensalia.base.thread.EventThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.job.AIJobService
import com.oplus.app.job.OplusJobInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class AISysMonitorManager : EventScheduler, KoinComponent {

    private val context: Context by inject()
    /**
     * Keyed by getName2() and filled asynchronously by init, so it can still be empty right after
     * construction.
     */
    private val tasks = ConcurrentHashMap<String,EventPublisher>()
    /**
     * Keyed by subscriber name, so registering a second subscriber with the same name replaces the
     * first.
     */
    private val subscribers = ConcurrentHashMap<String,EventSubscriber>()

    override fun scheduleJob(
        jobId: Int, delayMs: Long, replace: Boolean,
        configBuilder: ((builder: JobInfo.Builder) -> Unit)?
    ) {

        // A job that requires a network type needs ACCESS_NETWORK_STATE, so without that
        // permission nothing is scheduled and the method returns after a warning.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.warn(TAG, "scheduleUpdate but no internet permission")
            return
        }
        kotlin.runCatching {
            val scheduler = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE)) as JobScheduler
            val serviceComponent = ComponentName(context, AIJobService::class.java)
            val info = JobInfo.Builder(jobId, serviceComponent).apply {
                setMinimumLatency(delayMs)
                setPersisted(true)
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
            }
            // If a job with this id is pending and replace is false, it is left alone. For
            // example, with job 5 pending, replace=false skips, while replace=true cancels it and
            // schedules it again with the new delay.
            if (scheduler.getPendingJob(jobId) != null && !replace) {
                LogUtil.info(TAG, "scheduleUpdate $jobId $delayMs skip by existed!")
                return@runCatching
            }
            scheduler.cancel(jobId)
            LogUtil.info(TAG, "scheduleUpdate $jobId $delayMs replace = $replace")
            // Runs after the defaults, so the caller's builder can override latency, persistence
            // or network type.
            configBuilder?.invoke(info)
            OplusJobInfo.Builder(info).setRequiresChargingRestriction(true)
            scheduler.schedule(info.build())
        }.onFailure {
            LogUtil.error(TAG, "scheduleUpdateJob $jobId failed! $it")
        }
    }

    override fun registerSubscriber(subscriber: EventSubscriber) {
        subscribers[subscriber.getSubscriberName()] = subscriber
    }

    override fun unregisterSubscriber(subscriber: EventSubscriber) {
        // Removes by name, so it drops whichever subscriber currently holds that name, even if
        // that is a different instance.
        subscribers.remove(subscriber.getSubscriberName())
    }

    override fun cancelJob(jobId: Int) {
        LogUtil.info(TAG, "scheduleCleanse, job id: $jobId")
        kotlin.runCatching {
            val scheduler = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE)) as JobScheduler
            val serviceComponent = ComponentName(context, AIJobService::class.java)
            if (scheduler.getPendingJob(jobId) != null) {
                LogUtil.info(TAG, "scheduleCleanse $jobId skip by existed!")
                return@runCatching
            }
            val info = JobInfo.Builder(jobId, serviceComponent).apply {
                setPersisted(true)
                setRequiresDeviceIdle(true)
            }.build()
            LogUtil.info(TAG, "scheduleCleanse $jobId, schedule")
            scheduler.schedule(info)
        }.onFailure {
            LogUtil.error(TAG, "scheduleCleanse $jobId failed! $it")
        }
    }

    override fun cancelAll() {
        kotlin.runCatching {
            val scheduler = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE)) as JobScheduler
            // Only job id 1002 is cancelled, and only when it is pending.
            if (scheduler.getPendingJob(1002) != null) {
                LogUtil.info(TAG, "cancel 1002")
                scheduler.cancel(1002)
            }
        }.onFailure {
            LogUtil.error(TAG, "cancel 1002 failed! $it")
        }
    }

    companion object {
        private const val TAG = "AISysMonitorManager"
    }

    /**
     * Cancelling the returned Job during the delay keeps the runnable from running.
     */
    override fun postDelayed(runnable: Runnable, delayMs: Long): Job {
        return EventThreadScope.EVENT.launch {
            delay(delayMs)
            runnable.run()
        }
    }

    /**
     * The property initializers above run first, so tasks exists when this coroutine fills it.
     * Publishers that share a getName2() value overwrite each other in the map, but each one still
     * gets onRegister.
     */
    init {
        EventThreadScope.EVENT.launch {
            getKoin().getAll<EventPublisher>().forEach {
                tasks[it.getName2()] = it
                it.onRegister()
            }
        }
    }

    override fun dispatchEvent(event: AIEvent) {
        dispatchPending(arrayListOf(event))
    }

    /**
     * Goes through dispatchEvent, which launches a second coroutine, so delivery comes after the
     * delay plus one more scheduling step. No Job is returned, so it cannot be cancelled.
     */
    override fun dispatchDelayed(event: AIEvent, delayMs: Long) {
        EventThreadScope.EVENT.launch {
            delay(delayMs)
            dispatchEvent(event)
        }
    }

    override fun dispatchPending(events: ArrayList<AIEvent>) {
        // The list is read inside the coroutine rather than copied at call time, so callers must
        // not change it afterwards.
        EventThreadScope.EVENT.launch {
            subscribers.values.forEach { subscriber ->
                val needEvents = events.filter { subscriber.observable()?.contains(it.eventId) == true }
                if (needEvents.isNotEmpty()) {
                    subscriber.onEvents(needEvents)
                }
            }
        }
    }
}
