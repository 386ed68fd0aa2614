/*
 * Sends ACTION_BOOT_COMPLETED as an ordinary broadcast and checks that the receiver declared in
 * the started program's manifest turns it into a PlainEvent under EventId.BOOT on the
 * EventScheduler bus. The recorder subscribes before the broadcast, and the test then polls,
 * because the event arrives off the calling thread.
 */
package com.oplus.rensalia.dratelin.publisher

import android.app.Application
import android.content.Intent
import com.oplus.rensalia.dratelin.EventRecorder
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.PlainEvent
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.oplus.aiunit.waitFor

/**
 * Boot completed as the system delivers it to the started program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    private val scheduler: EventScheduler get() = GlobalContext.get().get()

    @After
    fun stop() = stopKoin()

    @Test
    fun bootCompletedThroughManifestReceiverPostsBootEvent() {
        val recorder = EventRecorder(EventId.BOOT)
        scheduler.registerSubscriber(recorder)

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { recorder.events.isNotEmpty() }

        // single() fails if boot posted no event or more than one.
        assertTrue(recorder.events.single() is PlainEvent)
    }
}
