package com.oplus.rensalia.dratelin.publisher

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.event.AIEvent
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.PlainEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Boot completed as the system delivers it to the started program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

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
    fun bootCompletedThroughManifestReceiverPostsBootEvent() {
        val recorder = Recorder(EventId.BOOT)
        scheduler.registerSubscriber(recorder)

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { recorder.events.isNotEmpty() }

        assertTrue(recorder.events.single() is PlainEvent)
    }
}
