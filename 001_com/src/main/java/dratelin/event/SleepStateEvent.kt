/*
 * Long sleep state under EventId.SLEEP_STATE; equality and hash use state alone.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

data class SleepStateEvent(val state: Long) : AIEvent(EventId.SLEEP_STATE) {
    companion object {

    }
}
