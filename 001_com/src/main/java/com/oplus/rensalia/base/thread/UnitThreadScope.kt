/*
 * Scope whose shared UNIT instance runs coroutines named unit on AIDispatchers.Unit.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class UnitThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val UNIT = UnitThreadScope("unit", AIDispatchers.Unit)
    }
}
