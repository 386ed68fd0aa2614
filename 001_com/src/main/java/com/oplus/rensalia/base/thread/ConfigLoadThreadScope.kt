/*
 * Scope for config loading, with a single shared instance running on AIDispatchers.ConfigLoad.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class ConfigLoadThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val CONFIG_LOAD = ConfigLoadThreadScope("config-load", AIDispatchers.ConfigLoad)
    }
}
