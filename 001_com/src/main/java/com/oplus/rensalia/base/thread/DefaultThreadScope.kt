/*
 * The shared DEFAULT instance names its coroutines "default" and runs them on
 * AIDispatchers.Default.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

/**
 * 通用线程池
 * */
class DefaultThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val DEFAULT = DefaultThreadScope("default", AIDispatchers.Default)
    }
}
