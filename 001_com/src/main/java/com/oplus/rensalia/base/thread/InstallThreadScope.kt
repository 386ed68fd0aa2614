/*
 * Install scope whose shared INSTALL instance reuses the AIDispatchers.OrangeIO dispatcher.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class InstallThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val INSTALL = InstallThreadScope("install", AIDispatchers.OrangeIO)
    }
}
