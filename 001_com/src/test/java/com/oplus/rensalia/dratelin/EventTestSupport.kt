package com.oplus.rensalia.dratelin

import android.content.Intent
import android.os.BatteryManager
import app.event.AIEvent
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.dratelin.data.EventId
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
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

/** The device's battery broadcast: charging on AC at [level] percent. */
fun chargingIntent(level: Int): Intent = Intent(Intent.ACTION_BATTERY_CHANGED)
    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
    .putExtra(BatteryManager.EXTRA_LEVEL, level)
    .putExtra(BatteryManager.EXTRA_SCALE, 100)

/** The device's thermal broadcast at [celsius] degrees. */
fun thermalIntent(celsius: Int): Intent =
    Intent("oplus.intent.action.THERMAL_LEVEL_CHANGE").putExtra("currenttemperature", celsius)

/** Waits until the program's publishers, registered on the event thread, listen for [action]. */
fun awaitReceiver(action: String) = assertTrue(action, waitFor {
    shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.intentFilter.hasAction(action) }
})

/** Sends a device broadcast once the program listens for it and waits until its [id] event is on the bus. */
fun broadcastOnBus(id: EventId, intent: Intent): EventRecorder {
    val recorder = recordOnBus(id)
    awaitReceiver(intent.action!!)
    RuntimeEnvironment.getApplication().sendBroadcast(intent)
    assertTrue("$id event delivered", waitFor { recorder.events.isNotEmpty() })
    return recorder
}
