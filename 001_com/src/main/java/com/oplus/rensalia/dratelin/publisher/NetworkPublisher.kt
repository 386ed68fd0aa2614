/*
 * Turns Android connectivity callbacks into NetworkEvent publications for Wi-Fi, Ethernet,
 * cellular and VPN. On registration, one MultiNetworkCallback is registered with its
 * connectManager. That callback is built from supportedTypes with this publisher as its listener.
 * Raw callbacks arrive in onNetworkEvent, which posts a network state check. The listener methods
 * onNetworkChanged and onNetworkLost publish a NetworkEvent for the reported type, with available
 * set to true or false.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.Context
import android.net.Network
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.dratelin.AbsPublisher
import com.oplus.rensalia.dratelin.data.event.NetworkType
import com.oplus.rensalia.dratelin.publisher.network.MultiNetworkCallback
import com.oplus.rensalia.dratelin.publisher.network.NetworkChangeListener
import com.oplus.rensalia.dratelin.publisher.network.SingleNetworkCallback
import dratelin.event.NetworkEvent

class NetworkPublisher(val context: Context) : AbsPublisher(), NetworkChangeListener {
    companion object {
        /**
         * Handed to the MultiNetworkCallback so that it watches these four types.
         */
        val supportedTypes = hashSetOf<NetworkType>(
            NetworkType.WIFI,
            NetworkType.ETHERNET,
            NetworkType.CELLULAR,
            NetworkType.VPN
        )
    }

    val dispatchers by lazy {
        arrayListOf(
            SingleNetworkCallback(context, NetworkType.WIFI, this),
            SingleNetworkCallback(context, NetworkType.ETHERNET, this),
            SingleNetworkCallback(context, NetworkType.CELLULAR, this),
            SingleNetworkCallback(context, NetworkType.VPN, this),
        )
    }

    /**
     * Lazy, so the callback is created on first use: at registration, or when a state check is
     * posted.
     */
    val multiDispatcher by lazy {
        MultiNetworkCallback(
            context,
            supportedTypes,
            this
        )
    }

    override fun onNetworkChanged(type: NetworkType) {
        val networkEvent = NetworkEvent()
        networkEvent.available = true
        networkEvent.networkType = type
        publishEvent(networkEvent)
    }

    override fun onRegister() {
        super.onRegister()
        val callback = multiDispatcher
        // A registration failure is logged under the callback's tag and not thrown, so onRegister
        // still returns normally.
        runCatching {
            callback.connectManager.registerNetworkCallback(callback.buildRequest(), callback)
        }.onFailure {
            LogUtil.error(callback.tag, "register err. ${it.message}")
        }
    }

    override fun getName2(): String = "NetworkPublisher"

    override fun onNetworkLost(type: NetworkType) {
        val networkEvent = NetworkEvent()
        networkEvent.available = false
        networkEvent.networkType = type
        publishEvent(networkEvent)
    }

    override fun onNetworkEvent(method: String, network: Network) {
        if (ProcessUtil.isDebugMode()) {
            LogUtil.info("NetworkPublisher", "onNetworkChanged [$method, $network]")
        }
        // Capability and link-property updates return here without a state check; any other method
        // name falls through to the check.
        when (method) {
            "onCapabilitiesChanged" -> {
                return
            }
            "onLinkPropertiesChanged" -> {
                return
            }
        }
        // A zero delay still goes through the publisher's postDelayed instead of calling
        // checkNetworkState directly from the callback.
        postDelayed(
            {
                multiDispatcher.checkNetworkState()
            },
            0L
        )
    }
}
