/*
 * Stand-in for the cloud config SDK's error receiver com.heytap.nearx.tangramconfig.observable.OnErrorSubscriber,
 * which no registry serves: hears a query's error.
 */
package com.heytap.nearx.tangramconfig.observable

interface OnErrorSubscriber {
    fun onError(e: Throwable)
}
