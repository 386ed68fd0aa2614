package com.oplus.rensalia.dratelin

import android.os.Looper
import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId
import java.util.concurrent.CopyOnWriteArrayList
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/** Records what the program's event bus delivers for one event id. */
class EventRecorder(private val id: EventId) : EventSubscriber {
    val events = CopyOnWriteArrayList<AIEvent>()
    override fun observable() = arrayOf(id)
    override fun getSubscriberName() = "recorder-$id"
    override fun onEvents(events: List<AIEvent>) {
        this.events.addAll(events)
    }
}

/** Registers a recorder for [id] on the started program's event bus. */
fun recordOnBus(id: EventId) =
    EventRecorder(id).also { GlobalContext.get().get<EventScheduler>().registerSubscriber(it) }

/**
 * Waits up to 15 s for [condition]. Events and publishers run on the event thread, which may need
 * the main looper meanwhile, so the main looper runs while waiting.
 */
fun waitRunningMainLooper(condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 15000
    while (!condition() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
