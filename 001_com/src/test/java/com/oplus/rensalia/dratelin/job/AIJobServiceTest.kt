/*
 * Checks that a job the program's start work puts in JobScheduler targets AIJobService and, when
 * the service runs it, finishes without asking to be rescheduled and posts exactly one
 * ScheduleEvent carrying the job id. The test polls until job 2003 is pending. It then subscribes
 * an EventRecorder for EventId.SCHEDULE before starting the job, so the event cannot be posted
 * before anyone listens. Finally it builds the service and calls onStartJob itself. Koin is
 * stopped after each test so the next test's application can start it again.
 */
package com.oplus.rensalia.dratelin.job

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.Bundle
import com.oplus.rensalia.dratelin.EventRecorder
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.job.AIJobService
import dratelin.event.ScheduleEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.oplus.aiunit.waitFor

/**
 * A job the started program (App from the manifest) schedules, run as the system runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AIJobServiceTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Resolved from the global Koin container on each access, so the application must already have
     * started Koin.
     */
    private val scheduler: EventScheduler get() = GlobalContext.get().get()

    @After
    fun stop() = stopKoin()

    @Test
    fun cleanseJobScheduledAtStartRunsThroughJobServiceAndDispatchesItsScheduleEvent() {
        val jobScheduler = context.getSystemService(JobScheduler::class.java)!!
        // The unit configuration's start work runs on its own thread and then schedules it.
        waitFor { jobScheduler.getPendingJob(2003) != null }
        val pending = jobScheduler.getPendingJob(2003)
        assertNotNull("the start schedules the cleanse job 2003", pending)
        // The pending job must name AIJobService as its service, or the system would never hand it
        // to this service.
        assertEquals(ComponentName(context, AIJobService::class.java), pending!!.service)

        val recorder = EventRecorder(EventId.SCHEDULE)
        scheduler.registerSubscriber(recorder)
        val service = Robolectric.buildService(AIJobService::class.java).create().get()
        // Only the id and extras come from the pending job; the other arguments are left null,
        // empty or false.
        val params = JobParameters(
            null, null, pending.id, pending.extras, Bundle(), null, 0,
            false, false, false, null, null, null
        )

        // True means the work goes on after onStartJob returns, so the test polls until
        // jobFinished has been called and the event has arrived.
        assertTrue(service.onStartJob(params))
        waitFor { shadowOf(service).isJobFinished && recorder.events.isNotEmpty() }

        assertTrue(shadowOf(service).isJobFinished)
        // False here means jobFinished was called without asking for a reschedule.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        // toList takes a snapshot; the check fails on a missing, repeated or differently numbered
        // event.
        assertEquals(listOf(ScheduleEvent(2003)), recorder.events.toList())
    }
}
