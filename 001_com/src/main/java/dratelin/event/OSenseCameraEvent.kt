/*
 * Immutable Boolean camera state under EventId.OSENSE_CAMERA, compared by value.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

data class OSenseCameraEvent(val state: Boolean) : AIEvent(EventId.OSENSE_CAMERA)
