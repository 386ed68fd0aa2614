/*
 * Scope whose shared DOWNLOAD_DISPATCHER instance runs coroutines on
 * AIDispatchers.DownloadDispatcher under the name download_dispatcher.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class DownloadDispatcherScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val DOWNLOAD_DISPATCHER = DownloadDispatcherScope("download_dispatcher", AIDispatchers.DownloadDispatcher)
    }
}
