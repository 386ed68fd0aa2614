/*
 * Mutable battery snapshot tagged EventId.BATTERY, printed in full by toString.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

class BatteryEvent : AIEvent(EventId.BATTERY) {
    var batteryPct = 0F
    var isCharging = false
    var isLowBattery = false
    var isPowerSave = false
    /**
     * Starts at -1 while every other field starts at zero or false.
     */
    var plugged = -1

    override fun toString(): String {
        return "BatteryEvent[batteryPct:$batteryPct, isCharging:$isCharging, isLowBattery:$isLowBattery, " +
                "isPowerSave:$isPowerSave, plugged:$plugged]"
    }
}
