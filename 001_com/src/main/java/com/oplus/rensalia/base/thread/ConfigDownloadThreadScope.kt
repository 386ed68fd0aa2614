/*
 * Scope for config download work, exposing one shared instance bound to
 * AIDispatchers.ConfigDownload.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class ConfigDownloadThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val CONFIG_DOWNLOAD = ConfigDownloadThreadScope("config-download", AIDispatchers.ConfigDownload)
    }
}
