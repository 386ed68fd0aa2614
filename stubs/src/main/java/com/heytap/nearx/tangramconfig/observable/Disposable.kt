/*
 * Stand-in for the cloud config SDK's subscription handle com.heytap.nearx.tangramconfig.observable.Disposable,
 * which no registry serves: once disposed, nothing more is delivered.
 */
package com.heytap.nearx.tangramconfig.observable

class Disposable {
    @Volatile
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
