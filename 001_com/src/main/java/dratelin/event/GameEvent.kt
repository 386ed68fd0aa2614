/*
 * Mutable game-mode flag and package name under EventId.GAME_MODE; pkg starts empty, not null.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

class GameEvent : AIEvent(EventId.GAME_MODE) {
    var mode = false
    var pkg: String = ""

    override fun toString(): String {
        return "GameEvent[" + "mode:" + mode + ", " + "pkg:" + pkg + "]"
    }
}
