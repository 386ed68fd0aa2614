package com.oplus.rensalia.opush

import android.content.Context
import android.content.Intent
import app.event.AIEvent
import com.heytap.msp.push.mode.DataMessage
import com.oplus.rensalia.dratelin.AISysMonitorManager
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // starts its own Koin, not the program's
class OPushDataMessageTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val received = CopyOnWriteArrayList<AIEvent>()

    @Before
    fun start() {
        startKoin {
            modules(module {
                single<Context> { context }
                single<EventScheduler> { AISysMonitorManager() }
            })
        }
        GlobalContext.get().get<EventScheduler>().registerSubscriber(object : EventSubscriber {
            override fun observable() = arrayOf(EventId.OPUSH)
            override fun onEvents(events: List<AIEvent>) {
                received.addAll(events)
            }
        })
    }

    @After
    fun stop() = stopKoin()

    private fun push(content: String) {
        Robolectric.setupService(OPushDataMessageCallbackService::class.java)
            .processMessage(context, DataMessage(0, content))
    }

    @Test
    fun checkUpdateMessageDispatchesTheOpushEvent() {
        // The push SDK hands its data messages to the app's service declared for its action.
        val declared = context.packageManager.resolveService(
            Intent("com.heytap.msp.push.RECEIVE_MCS_MESSAGE").setPackage(context.packageName), 0)
        assertEquals(OPushDataMessageCallbackService::class.java.name, declared?.serviceInfo?.name)
        push("{\"type\":1,\"msg\":\"{\\\"event\\\":\\\"checkUpdateEvent\\\"}\"}")
        val deadline = System.currentTimeMillis() + 5000
        while (received.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf(EventId.OPUSH), received.map { it.eventId })
    }

    @Test
    fun otherTypesEventsAndPayloadsAreIgnored() {
        push("{\"type\":2,\"msg\":\"{}\"}")
        push("{\"type\":1,\"msg\":\"{\\\"event\\\":\\\"other\\\"}\"}")
        push("not json")
        // Dispatch runs on the event thread: give it time to deliver anything it would.
        Thread.sleep(300)
        assertEquals(0, received.size)
    }
}
