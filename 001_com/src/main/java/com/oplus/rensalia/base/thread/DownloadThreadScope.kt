/*
 * Scope for downloads; its shared DOWNLOAD instance runs on AIDispatchers.DownloadIO.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class DownloadThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val DOWNLOAD = DownloadThreadScope("download", AIDispatchers.DownloadIO)
    }
}
