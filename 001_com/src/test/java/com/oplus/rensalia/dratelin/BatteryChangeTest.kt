/*
 * Battery broadcasts are sent the way the device sends them, and each test checks what the
 * program's event bus delivers and, for charging, what its board state reports afterwards.
 */
package com.oplus.rensalia.dratelin

import android.content.Intent
import android.os.PowerManager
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A battery, charging or power-save change reaching the board and the subscribers of the started
 * program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class BatteryChangeTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun chargingBatteryBroadcastReachesBoardState() {
        val board: SystemStateProvider = GlobalContext.get().get()
        // The call returns only once at least one BATTERY event is on the bus; single() then also
        // demands that the one broadcast gave exactly one event.
        val recorder = broadcastOnBus(EventId.BATTERY, chargingIntent(12))

        // At level 12 of scale 100 the event counts as low battery, and the board keeps the
        // charging flag and the level in percent as a pair.
        assertEquals(true, (recorder.events.single() as BatteryEvent).isLowBattery)
        assertEquals(true to 12f, board.getBatteryState())
    }

    @Test
    fun powerSaveModeTurnedOnReachesTheBus() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        // The intent carries no extras, so the event's power-save flag can only come from the
        // PowerManager state set just above.
        val recorder = broadcastOnBus(EventId.BATTERY, Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))

        assertTrue((recorder.events.single() as BatteryEvent).isPowerSave)
    }
}
