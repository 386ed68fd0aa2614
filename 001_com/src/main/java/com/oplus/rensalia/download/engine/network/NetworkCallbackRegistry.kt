/*
 * Keeps one callback per internet type and defines the listener interface through which those
 * callbacks report a type gaining or losing service.
 */
package com.oplus.rensalia.download.engine.network

import android.content.Context
import com.oplus.rensalia.download.engine.data.InternetType

class NetworkCallbackRegistry(val context: Context) {

    val callbacks = hashMapOf<InternetType, SingleNetworkCallback>()

    interface NetworkStateListener {
        fun onUnavailable(type: InternetType)
        fun onAvailable(type: InternetType)
    }

    companion object

}
