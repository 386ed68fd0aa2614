/*
 * Mutable thermal reading under EventId.TEMPERATURE: an integer level, a float temperature and an
 * integer status, all zero until set.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

class TemperatureEvent : AIEvent(EventId.TEMPERATURE) {
    var thermalLevel = 0
    var currentTemperature = 0F
    var currentThermalStatus = 0

    override fun toString(): String {
        return "TemperatureEvent[" + "thermalLevel:" + thermalLevel + ", " +
                "currentTemperature:" + currentTemperature + ", currentThermalStatus:" + currentThermalStatus + "]"
    }
}
