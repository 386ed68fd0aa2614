/*
 * Main-thread scope; its shared MAIN instance uses Dispatchers.Main rather than an AIDispatchers
 * pool.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class MainThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val MAIN = MainThreadScope("main", Dispatchers.Main)
    }
}
