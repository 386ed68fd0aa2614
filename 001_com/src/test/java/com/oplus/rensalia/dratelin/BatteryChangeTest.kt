package com.oplus.rensalia.dratelin

import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.BatteryEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * A battery and charging change reaching the board and the subscribers of the started program
 * (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class BatteryChangeTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun chargingBatteryBroadcastReachesBoardState() {
        val board: SystemStateProvider = GlobalContext.get().get()
        val recorder = broadcastOnBus(EventId.BATTERY, chargingIntent(12))

        assertEquals(true, (recorder.events.single() as BatteryEvent).isLowBattery)
        assertEquals(true to 12f, board.getBatteryState())
    }
}
