/*
 * Network availability plus a set of network types; it shares EventId.NETWORK with NetworkEvent,
 * so the id alone cannot tell them apart.
 */
package dratelin.event

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.data.event.NetworkType

class NetworkDataEvent : AIEvent(EventId.NETWORK) {
    var available = false
    var networkTypes = hashSetOf<NetworkType>()

    override fun toString(): String {
        return "NetworkDataEvent: $available. $networkTypes"
    }
}
