/*
 * Describes a freeze request tagged EventId.FREEZE: a reason text, an integer mode and keep-alive
 * and force-stop flags, with hash and text overridden and equality left to the data class.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

data class FreezeEvent(
    val reason: String,
    val mode: Int,
    val keepAlive: Boolean,
    val forceStop: Boolean
) : AIEvent(EventId.FREEZE) {
    /**
     * Takes mode before reason and always sets forceStop to false.
     */
    constructor(mode: Int, reason: String, keepAlive: Boolean) : this(
        reason,
        mode,
        keepAlive,
        false
    )

    // Hash and text follow the order keepAlive, reason, mode, forceStop
    override fun hashCode(): Int {
        // Equal events still hash equal because the generated equals compares these same four
        // fields.
        var result = keepAlive.hashCode()
        result = 31 * result + reason.hashCode()
        result = 31 * result + mode
        result = 31 * result + forceStop.hashCode()
        return result
    }

    override fun toString(): String {
        return "FreezeEvent(keepAlive=$keepAlive, reason=$reason, mode=$mode, forceStop=$forceStop)"
    }

    companion object {

    }
}
