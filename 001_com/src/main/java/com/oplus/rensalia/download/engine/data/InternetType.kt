/*
 * Lists the network kinds the download engine tells apart and maps each one to an Android
 * NetworkCapabilities transport constant, which is used in network requests and transport checks.
 */
package com.oplus.rensalia.download.engine.data

import android.net.NetworkCapabilities
import kotlin.jvm.JvmStatic

enum class InternetType {
    WIFI,
    ETHERNET,
    CELLULAR,
    VPN,
    UNKNOWN;

    fun transport(): Int {
        return getTransportType(this)
    }

    companion object {
        @JvmStatic
        fun getTransportType(type: InternetType): Int {
            return when (type) {
                WIFI -> NetworkCapabilities.TRANSPORT_WIFI
                ETHERNET -> NetworkCapabilities.TRANSPORT_ETHERNET
                CELLULAR -> NetworkCapabilities.TRANSPORT_CELLULAR
                VPN -> NetworkCapabilities.TRANSPORT_VPN
                // UNKNOWN has no transport of its own, so it falls back to Wi-Fi.
                UNKNOWN -> NetworkCapabilities.TRANSPORT_WIFI
            }
        }
    }


}
