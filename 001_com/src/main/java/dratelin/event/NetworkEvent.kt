/*
 * Network availability with one type defaulting to NetworkType.UNKNOWN; it shares EventId.NETWORK
 * with NetworkDataEvent, which holds a set instead.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.data.event.NetworkType

class NetworkEvent : AIEvent(EventId.NETWORK) {
    var available = false
    var networkType: NetworkType = NetworkType.UNKNOWN

    override fun toString(): String {
        return "NetworkEvent(available:$available, networkType:$networkType)"
    }
}
