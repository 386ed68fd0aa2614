/*
 * Tracks whether each internet type is available and passes recovery events on to its own
 * listeners. As the registry's state listener, it receives loss and gain reports from the per-type
 * callbacks and records them in the shared availability map. Listeners hear only about a type that
 * was earlier marked unavailable. clearInternet unregisters connected callbacks, detaches this
 * manager from them, and empties the map and the listener list. The companion check returns
 * whether the active network has an allowed type, together with a result code.
 */
package com.oplus.rensalia.download.engine.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.download.engine.network.NetworkCallbackRegistry
import com.oplus.rensalia.download.engine.network.NetworkTransportUtil
import java.util.concurrent.ConcurrentHashMap

class NetworkManager(val context: Context) : NetworkCallbackRegistry.NetworkStateListener {
    val callbackRegistry: NetworkCallbackRegistry by lazy {
        NetworkCallbackRegistry(context)
    }
    /**
     * A missing key means no event has been seen yet for that type; the values are written only by
     * onUnavailable and onAvailable.
     */
    val availability = ConcurrentHashMap<InternetType, Boolean>()
    val listeners = mutableListOf<ConnectivityListener>()

    val waitDeadlines = HashMap<String, Long>()

    override fun onUnavailable(type: InternetType) {
        availability[type] = false
        LogUtil.debug(TAG, "onUnavailable $type")
    }

    override fun onAvailable(type: InternetType) {
        // Only a change from false to true notifies listeners. A type never seen before (null), or
        // one already true, is recorded without notifying, so repeated capability events do not
        // fire again.
        val needNotify = availability[type] == false
        availability[type] = true
        LogUtil.debug(TAG, "onAvailable $type, wasUnavailable=$needNotify")
        if (needNotify) {
            synchronized(listeners) {
                listeners.forEach { listener ->
                    listener.onAvailable(type)
                }
            }
        }
    }

    fun clearInternet() {
        LogUtil.info(TAG, "clearInternet")
        val registry = callbackRegistry
        // The callback map is locked first and then each callback's listener list, the same list
        // lock that callbacks take while notifying listeners.
        synchronized(registry.callbacks) {
            for (type in InternetType.entries) {
                val callback = registry.callbacks[type] ?: continue
                if (callback.connected) {
                    callback.unregister()
                }
                synchronized(callback.listeners) {
                    callback.listeners.remove(this)
                }
            }
        }
        availability.clear()
        synchronized(listeners) {
            listeners.clear()
        }
    }

    interface ConnectivityListener {
        fun onAvailable(type: InternetType)
    }

    companion object {
        private const val TAG = "NetworkManager"

        @JvmStatic
        fun checkAllowedNetworks(mgr: NetworkManager, allows: List<InternetType>): Pair<Boolean, Int> {
            // Every type outside allows, except UNKNOWN, becomes a blocked transport; for allows =
            // [WIFI] the blocked list is the Ethernet, cellular and VPN transports.
            val black = InternetType.entries.filter { it !in allows && it != InternetType.UNKNOWN }.map { it.transport() }
            for (type in allows) {
                // Returns success as soon as any allowed type is on the validated active network
                // and none of the blocked transports are on it.
                if (NetworkTransportUtil.isTransportValidated(mgr.context, type.transport(), black)) {
                    return Pair(true, 0)
                }
            }
            // 网络可用但不属于允许的类型时返回 117，否则返回 100
            return try {
                val connectivityManager = mgr.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val caps = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (null == caps) {
                    Pair(false, 100)
                } else {
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        Pair(false, 100)
                    } else if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        Pair(false, 100)
                    } else {
                        Pair(false, 117)
                    }
                }
            } catch (e: Throwable) {
                LogUtil.e("NetworkUtil", "isNetworkAvailable check err. $e")
                Pair(false, 100)
            }
        }
    }
}
