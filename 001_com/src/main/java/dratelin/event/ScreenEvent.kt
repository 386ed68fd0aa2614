/*
 * Integer screen state under EventId.SCREEN; data class equality compares state alone.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

data class ScreenEvent(val state: Int) : AIEvent(EventId.SCREEN) {
    companion object {

    }
}
