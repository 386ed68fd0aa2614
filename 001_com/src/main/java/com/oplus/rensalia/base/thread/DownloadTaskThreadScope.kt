/*
 * Scope for download tasks; DOWNLOAD_TASK is the shared instance, dispatched by
 * AIDispatchers.DownloadTask.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher

class DownloadTaskThreadScope(name: String, dispatcher: CoroutineDispatcher): AIScope(name, dispatcher) {

    companion object {
        val DOWNLOAD_TASK = DownloadTaskThreadScope("download_task", AIDispatchers.DownloadTask)
    }
}
