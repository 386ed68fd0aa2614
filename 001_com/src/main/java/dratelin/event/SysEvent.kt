/*
 * Wraps an optional SysConfig under whatever EventId the caller supplies; toString shows
 * config:null until one is set.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.data.event.SysConfig

class SysEvent(id: EventId) : AIEvent(id) {
    var config: SysConfig? = null
    override fun toString(): String {
        return "SysEvent(config:${config})"
    }
}
