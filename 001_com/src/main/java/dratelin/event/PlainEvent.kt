/*
 * Bare AIEvent for any EventId given, adding no fields or behaviour.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

class PlainEvent(id: EventId) : AIEvent(id) {
}
