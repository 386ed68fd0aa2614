package com.oplus.rensalia.dratelin

import android.app.Application
import android.content.Intent
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.TemperatureEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A temperature change reaching the board and the subscribers of the started program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class TemperatureChangeTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun thermalBroadcastReachesBoardTemperature() {
        val board: SystemStateProvider = GlobalContext.get().get()
        val recorder = recordOnBus(EventId.TEMPERATURE)
        waitRunningMainLooper {
            shadowOf(context).registeredReceivers
                .any { it.intentFilter.hasAction("oplus.intent.action.THERMAL_LEVEL_CHANGE") }
        }

        context.sendBroadcast(
            Intent("oplus.intent.action.THERMAL_LEVEL_CHANGE").putExtra("currenttemperature", 47)
        )
        // The publisher also reports the reading it took at registration.
        fun received() = recorder.events.any { (it as TemperatureEvent).currentTemperature == 47f }
        waitRunningMainLooper { received() }

        assertTrue(received())
        assertEquals(47f, board.getTemperature())
    }
}
