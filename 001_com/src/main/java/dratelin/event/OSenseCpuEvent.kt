/*
 * Immutable Boolean state and integer CPU load under EventId.OSENSE_CPU, compared by value.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

data class OSenseCpuEvent(val state: Boolean, val cpuLoad: Int) : AIEvent(EventId.OSENSE_CPU)
