/*
 * Watches one transport type through ConnectivityManager and passes changes on to state listeners.
 * register requests validated, trusted, unrestricted internet on that transport, and unregister
 * removes the request. Capability changes reach listeners as availability of this callback's type,
 * and losses as unavailability. Availability and link-property events are only logged. Listener
 * lists are iterated under their own lock, which NetworkManager also takes when it detaches.
 */
package com.oplus.rensalia.download.engine.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.engine.data.InternetType

class SingleNetworkCallback(private val context: Context, val internetType: InternetType) : ConnectivityManager.NetworkCallback() {
    /**
     * The doubled dollar sign emits a literal dollar before the type, giving a tag such as
     * SingleNetworkCallback$WIFI.
     */
    val tag = "SingleNetworkCallback$$internetType"
    val listeners = mutableListOf<NetworkCallbackRegistry.NetworkStateListener>()
    /**
     * Volatile because register and unregister write it while clearInternet may read it on another
     * thread.
     */
    @Volatile var connected = false

    private val connectManagerLazy by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private val connectManager get() = connectManagerLazy

    fun register() {
        try {
            connectManager.registerNetworkCallback(
                NetworkRequest.Builder().apply {
                    addTransportType(internetType.transport())
                    addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                    addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }.build(),
                this
            )
            // This line is reached only when registration did not throw, so a failed request
            // leaves connected false.
            connected = true
        } catch (e: Throwable) {
            LogUtil.e(tag, "register err. $e")
        }
    }

    fun unregister() {
        try {
            connectManager.unregisterNetworkCallback(this)
            // If unregistration throws, connected stays true, so a later clearInternet tries
            // again.
            connected = false
        } catch (e: Throwable) {
            LogUtil.e(tag, "unregister err. $e")
        }
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        LogUtil.info(tag, "onAvailable $network")
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        // avail and type here feed only the log line.
        val avail = networkCapabilities.run {
            hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        val type = internetTypeOf(networkCapabilities)
        LogUtil.debug(tag, "onCapabilitiesChanged $network -> ($avail, $type)")
        synchronized(listeners) {
            // Every capability change, validated or not, is reported as available for this
            // callback's own type; NetworkManager then notifies only if that type was marked
            // unavailable.
            listeners.forEach {
                it.onAvailable(internetType)
            }
        }
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties)
        val avail = try {
            val caps = connectManager.getNetworkCapabilities(network)
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Throwable) {
            LogUtil.e("NetworkUtil", "isNetworkAvailable check $network err. $e")
            false
        }
        // When the system has no capabilities for the network, the logged type is UNKNOWN.
        val type = connectManager.getNetworkCapabilities(network)?.let { internetTypeOf(it) } ?: InternetType.UNKNOWN
        val activeNetwork = connectManager.activeNetwork
        val activeType = activeNetwork?.let {
            connectManager.getNetworkCapabilities(it)?.let { caps -> internetTypeOf(caps) } ?: InternetType.UNKNOWN
        }
        LogUtil.info(tag, "onLinkPropertiesChanged $network -> ($avail, $type). activeNetwork = ($activeNetwork, $activeType)")
    }


    override fun onLost(network: Network) {
        super.onLost(network)
        // If the lost network no longer has capabilities, the logged type is UNKNOWN.
        val type = connectManager.getNetworkCapabilities(network)?.let { internetTypeOf(it) } ?: InternetType.UNKNOWN
        LogUtil.warn(tag, "onLost $network -> $type")
        synchronized(listeners) {
            listeners.forEach {
                // Listeners get this callback's type, not the logged one.
                it.onUnavailable(internetType)
            }
        }
    }

    companion object {

        @JvmStatic
        fun internetTypeOf(networkCapabilities: NetworkCapabilities): InternetType {
            // Checks run in a fixed order, so a network with several transports maps to the first
            // match; for example, Wi-Fi plus VPN gives WIFI.
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> InternetType.WIFI
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> InternetType.CELLULAR
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> InternetType.ETHERNET
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> InternetType.VPN
                else -> InternetType.UNKNOWN
            }
        }

    }

}
