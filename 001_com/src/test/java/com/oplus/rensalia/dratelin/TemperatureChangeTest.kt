package com.oplus.rensalia.dratelin

import android.app.Application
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
import com.oplus.aiunit.waitFor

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
        awaitReceiver("oplus.intent.action.THERMAL_LEVEL_CHANGE")

        // The publisher also reports the reading it took at registration, which may come later:
        // the device reports until the board holds the new reading.
        fun received() = recorder.events.any { (it as TemperatureEvent).currentTemperature == 47f }
        waitFor {
            context.sendBroadcast(thermalIntent(47))
            received() && board.getTemperature() == 47f
        }

        assertTrue(received())
        assertEquals(47f, board.getTemperature())
    }
}
