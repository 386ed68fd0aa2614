/*
 * Scope for event handling, with one shared EVENT instance on AIDispatchers.Event.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class EventThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val EVENT = EventThreadScope("event", AIDispatchers.Event)
    }
}
