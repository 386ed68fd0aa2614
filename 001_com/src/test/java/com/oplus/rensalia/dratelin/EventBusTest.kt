package com.oplus.rensalia.dratelin

import android.content.Context
import android.content.Intent
import android.os.Looper
import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.publisher.BatteryPublisher
import dratelin.event.BatteryEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.bind
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // starts its own Koin, not the program's
class EventBusTest {

    /** Subscribers are kept by name, so each recorder names itself after what it observes. */
    private class Recorder(private val ids: Array<EventId>, count: Int) : EventSubscriber {
        val events = CopyOnWriteArrayList<AIEvent>()
        val latch = CountDownLatch(count)
        override fun observable() = ids
        override fun getSubscriberName() = ids.joinToString()
        override fun onEvents(events: List<AIEvent>) {
            this.events.addAll(events)
            events.forEach { latch.countDown() }
        }
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        startKoin {
            modules(module {
                single<Context> { context }
                single<EventScheduler> { AISysMonitorManager() }
                single { BatteryPublisher(get()) } bind EventPublisher::class
            })
        }
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun chargerBroadcastReachesBatterySubscriberOnly() {
        val scheduler = org.koin.core.context.GlobalContext.get().get<EventScheduler>()
        val battery = Recorder(arrayOf(EventId.BATTERY), 1)
        val screen = Recorder(arrayOf(EventId.SCREEN), 1)
        scheduler.registerSubscriber(battery)
        scheduler.registerSubscriber(screen)
        // The scheduler registers its publishers on the event thread; wait for the receiver.
        val deadline = System.currentTimeMillis() + 5000
        while (shadowOf(context as android.app.Application).registeredReceivers
                .none { it.intentFilter.hasAction(Intent.ACTION_POWER_CONNECTED) } &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }

        context.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // The publisher works on the event thread and may need the main looper meanwhile.
        val until = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (!battery.latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < until)

        assertEquals(0, battery.latch.count)
        assertTrue((battery.events.single() as BatteryEvent).isCharging)
        assertEquals(0, screen.events.size)
    }

    @Test
    fun eventNoSubscriberWantsIsDropped() {
        val scheduler = org.koin.core.context.GlobalContext.get().get<EventScheduler>()
        val screen = Recorder(arrayOf(EventId.SCREEN), 1)
        scheduler.registerSubscriber(screen)

        scheduler.dispatchEvent(BatteryEvent())
        scheduler.dispatchDelayed(AIEvent(EventId.SCREEN), 10)

        assertTrue(screen.latch.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(EventId.SCREEN), screen.events.map { it.eventId })
    }
}
