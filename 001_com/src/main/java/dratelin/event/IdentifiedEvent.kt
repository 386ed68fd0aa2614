/*
 * Bare AIEvent carrying only the EventId passed in, with no fields.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

class IdentifiedEvent(id: EventId) : AIEvent(id) {
}
