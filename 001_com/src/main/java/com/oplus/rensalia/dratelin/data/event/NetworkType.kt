/*
 * Converts between network capability transports and a five-value network-type enum in both
 * directions; the mapping is lossy, so UNKNOWN comes back as WIFI.
 */
package com.oplus.rensalia.dratelin.data.event

import android.net.NetworkCapabilities
import kotlin.jvm.JvmStatic

enum class NetworkType {
    WIFI, ETHERNET, CELLULAR, VPN, UNKNOWN;

    companion object {
        @JvmStatic
        fun getNetworkType(networkCapabilities: NetworkCapabilities): NetworkType = when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CELLULAR
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ETHERNET
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> VPN
            else -> UNKNOWN
        }

        @JvmStatic
        fun getTransportType(type: NetworkType): Int = when (type) {
            ETHERNET -> NetworkCapabilities.TRANSPORT_ETHERNET
            CELLULAR -> NetworkCapabilities.TRANSPORT_CELLULAR
            VPN -> NetworkCapabilities.TRANSPORT_VPN
            // Wi-Fi and unknown both map to the Wi-Fi transport
            else -> NetworkCapabilities.TRANSPORT_WIFI
        }
    }
}
