/*
 * Carries an integer doze state under EventId.DOZE_MODE; equality compares state alone.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

data class DozeEvent(val state: Int) : AIEvent(EventId.DOZE_MODE) {
    companion object {

    }
}
