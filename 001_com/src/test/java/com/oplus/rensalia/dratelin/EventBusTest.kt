package com.oplus.rensalia.dratelin

import app.event.AIEvent
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.BatteryEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The event bus of the started program (App from the manifest) hands each subscriber only what it observes. */
@RunWith(RobolectricTestRunner::class)
class EventBusTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun eventNoSubscriberWantsIsDropped() {
        val scheduler = GlobalContext.get().get<EventScheduler>()
        val screen = recordOnBus(EventId.SCREEN)
        val marker = AIEvent(EventId.SCREEN)

        // Events run in order on the event thread: once the later screen event is in, the battery one was handled.
        scheduler.dispatchEvent(BatteryEvent())
        scheduler.dispatchDelayed(marker, 10)

        assertTrue(waitFor { screen.events.any { it === marker } })
        assertEquals(setOf(EventId.SCREEN), screen.events.map { it.eventId }.toSet())
    }
}
