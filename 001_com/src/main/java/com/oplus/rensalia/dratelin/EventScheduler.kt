package com.oplus.rensalia.dratelin

import app.event.AIEvent
import android.app.job.JobInfo
import kotlinx.coroutines.Job

/**
 * Publishers use this to dispatch events and post work; subscribers use it to register.
 */
interface EventScheduler {
    /**
     * Causes the [Runnable] [r] to be posted, to be run after the specified
     * amount of time elapses.
     */
    fun postDelayed(r: Runnable, delayMs: Long): Job
    /**
     * Register a [subscriber] to communicate with the scheduler.
     */
    fun registerSubscriber(subscriber: EventSubscriber)

    /**
     * Unregister a [subscriber] from the scheduler.
     */
    fun unregisterSubscriber(subscriber: EventSubscriber)

    /**
     * dispatch an [event].
     */
    fun dispatchEvent(event: AIEvent)

    /**
     * dispatch an [event] after [delayMs].
     */
    fun dispatchDelayed(event: AIEvent, delayMs: Long)

    fun dispatchPending(events: ArrayList<AIEvent>)

    fun cancelAll()

    /**
     * jobId is the key later passed to cancelJob; the callback configures the JobInfo.Builder for
     * that job.
     */
    fun scheduleJob(
        jobId: Int,
        delayMs: Long,
        replace: Boolean,
        configBuilder: ((builder: JobInfo.Builder) -> Unit)?
    )

    fun cancelJob(jobId: Int)
}
