/*
 * Scope for tracking work, sharing one TRACK instance on AIDispatchers.Track.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class TrackThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val TRACK = TrackThreadScope("track", AIDispatchers.Track)
    }
}
