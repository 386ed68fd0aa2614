/*
 * Scope for config update work; CONFIG_UPDATE_WORK is its shared instance on
 * AIDispatchers.ConfigUpdate.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class ConfigUpdateThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val CONFIG_UPDATE_WORK = ConfigUpdateThreadScope("config-update-work", AIDispatchers.ConfigUpdate)
    }
}
