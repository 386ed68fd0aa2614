/*
 * Receives batched events for the ids that its observable method lists.
 */
package com.oplus.rensalia.dratelin

import app.event.AIEvent
import com.oplus.rensalia.dratelin.data.EventId

interface EventSubscriber {
    fun observable(): Array<EventId>?
    fun onEvents(events: List<AIEvent>)
    /**
     * The timestamp is read on every call, so successive calls return different names.
     */
    fun getSubscriberName(): String {
        return "${this.javaClass.name}${System.currentTimeMillis()}"
    }
}
