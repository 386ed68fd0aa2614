/*
 * Immutable Boolean game state under EventId.OSENSE_GAME, compared by value.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

data class OSenseGameEvent(val state: Boolean) : AIEvent(EventId.OSENSE_GAME)
