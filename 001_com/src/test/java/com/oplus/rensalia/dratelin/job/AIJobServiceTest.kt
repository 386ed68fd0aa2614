package com.oplus.rensalia.dratelin.job

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import app.event.AIEvent
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.job.AIJobService
import dratelin.event.ScheduleEvent
import java.util.concurrent.CopyOnWriteArrayList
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

/**
 * A job the started program (App from the manifest) schedules, run as the system runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AIJobServiceTest {

    private class Recorder(private val id: EventId) : EventSubscriber {
        val events = CopyOnWriteArrayList<AIEvent>()
        override fun observable() = arrayOf(id)
        override fun getSubscriberName() = "recorder-$id"
        override fun onEvents(events: List<AIEvent>) {
            this.events.addAll(events)
        }
    }

    private val context: Application get() = RuntimeEnvironment.getApplication()

    private val scheduler: EventScheduler get() = GlobalContext.get().get()

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Events and publishers run on the event thread, which may need the main looper meanwhile. */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < until) {
            idleMain()
            Thread.sleep(20)
        }
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun cleanseJobScheduledAtStartRunsThroughJobServiceAndDispatchesItsScheduleEvent() {
        val jobScheduler = context.getSystemService(JobScheduler::class.java)!!
        // The unit configuration's start work runs on its own thread and then schedules it.
        waitFor { jobScheduler.getPendingJob(2003) != null }
        val pending = jobScheduler.getPendingJob(2003)
        assertNotNull("the start schedules the cleanse job 2003", pending)
        assertEquals(ComponentName(context, AIJobService::class.java), pending!!.service)

        val recorder = Recorder(EventId.SCHEDULE)
        scheduler.registerSubscriber(recorder)
        val service = Robolectric.buildService(AIJobService::class.java).create().get()
        val params = JobParameters(
            null, null, pending.id, pending.extras, Bundle(), null, 0,
            false, false, false, null, null, null
        )

        assertTrue(service.onStartJob(params))
        waitFor { shadowOf(service).isJobFinished && recorder.events.isNotEmpty() }

        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertEquals(listOf(ScheduleEvent(2003)), recorder.events.toList())
    }
}
