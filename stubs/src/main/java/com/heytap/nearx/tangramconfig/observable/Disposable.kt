/*
 * Stand-in for the cloud config SDK's subscription handle com.heytap.nearx.tangramconfig.observable.Disposable,
 * which no registry serves: once disposed, nothing more is delivered and the stream's dispose
 * action has run.
 */
package com.heytap.nearx.tangramconfig.observable

class Disposable internal constructor(private val onDispose: () -> Unit) {
    @Volatile
    var isDisposed = false
        private set

    @Synchronized
    fun dispose() {
        if (!isDisposed) {
            isDisposed = true
            onDispose()
        }
    }
}
