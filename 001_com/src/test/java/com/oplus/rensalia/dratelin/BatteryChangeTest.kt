package com.oplus.rensalia.dratelin

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.BatteryEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A battery and charging change reaching the board and the subscribers of the started program
 * (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class BatteryChangeTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun chargingBatteryBroadcastReachesBoardState() {
        val board: SystemStateProvider = GlobalContext.get().get()
        val recorder = recordOnBus(EventId.BATTERY)
        waitRunningMainLooper {
            shadowOf(context).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) }
        }

        context.sendBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 12)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        waitRunningMainLooper { recorder.events.isNotEmpty() }

        assertEquals(true, (recorder.events.single() as BatteryEvent).isLowBattery)
        assertEquals(true to 12f, board.getBatteryState())
    }
}
