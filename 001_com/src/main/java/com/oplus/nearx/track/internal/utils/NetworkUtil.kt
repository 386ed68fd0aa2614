/*
 * Reports network availability, Wi-Fi status and a network type label from one cached NetworkInfo
 * held in activeNetworkInfo. The query methods fill that cache through updateNetworkInfo only
 * while it is null. After that it changes only when updateNetworkInfo runs again, which the
 * callback's onAvailable and onLost and the receiver's connectivity broadcast do. Those event
 * paths then tell their ConnectListener, if any, so callers can react to a network change.
 */
package com.oplus.nearx.track.internal.utils

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.annotation.RequiresApi
import com.oplus.nearx.track.internal.common.content.AppContextProvider

object NetworkUtil {

    @JvmField
    var networkCallback: NetworkStatusCallback? = null
    @JvmField
    var networkStateReceiver: NetworkStateReceiver? = null
    @JvmField
    var activeNetworkInfo: NetworkInfo? = null

    @JvmStatic
    fun getNetworkType(context: Context): String {
        // Loads the cache only on first use. A non-null cached value is reused, even if stale,
        // until an event refreshes it.
        if (activeNetworkInfo == null) updateNetworkInfo()
        var networkType = "UNKNOWN"
        val activeNetworkInfo = activeNetworkInfo
        // A network counts if it is either available or connected. A null cache, from no active
        // network or a failed lookup, yields UNKNOWN.
        if (activeNetworkInfo == null || !(activeNetworkInfo.isAvailable || activeNetworkInfo.isConnected)) {
            return networkType
        }
        val type = activeNetworkInfo.type
        LogUtil.logger.d(
            "NetworkUtil",
            "getNetworkType type=[${activeNetworkInfo.type}], subtype=[${activeNetworkInfo.subtype}${activeNetworkInfo.subtypeName}]",
            null
        )
        // -101 marks a wifi connection
        val subtype = when (type) {
            // Example: a Wi-Fi connection becomes subtype -101, class -101 and label WIFI. A type
            // that is neither Wi-Fi nor mobile becomes subtype 0 and class 0, and keeps UNKNOWN.
            ConnectivityManager.TYPE_WIFI -> -101
            ConnectivityManager.TYPE_MOBILE -> activeNetworkInfo.subtype
            else -> 0
        }
        // map the mobile subtype to its network generation class
        val networkClass = when (subtype) {
            -101 -> -101
            20 -> 4
            1, 2, 4, 7, 11 -> 1
            3, 5, 6, 8, 9, 10, 12, 14, 15 -> 2
            13 -> 3
            else -> 0
        }
        networkType = when (networkClass) {
            1 -> ""
            2 -> ""
            3 -> ""
            4 -> ""
            -101 -> "WIFI"
            else -> networkType
        }
        return networkType
    }

    @SuppressLint("MissingPermission")
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        if (activeNetworkInfo == null) updateNetworkInfo()
        val activeNetworkInfo = activeNetworkInfo
        // Uses the same lazy cache rule as getNetworkType. It is true when a cached network is
        // available or connected.
        return activeNetworkInfo != null && (activeNetworkInfo.isAvailable || activeNetworkInfo.isConnected)
    }

    @JvmStatic
    fun isWifi(): Boolean {
        if (activeNetworkInfo == null) updateNetworkInfo()
        val activeNetworkInfo = activeNetworkInfo
        return if (activeNetworkInfo != null) {
            val typeName = activeNetworkInfo.typeName
            // Checks whether the type name occurs within the text WIFI, so a type name of WIFI
            // returns true and every other name falls through to false.
            if ("WIFI".contains(typeName)) {
                return true
            } else {
                "MOBILE".contains(typeName)
                false
            }
        } else {
            false
        }
    }

    @JvmStatic
    fun updateNetworkInfo() {
        try {
            val systemService =
                AppContextProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)
            // On an exception the previous cached value is kept, so callers may keep seeing the
            // last known network.
            activeNetworkInfo = (systemService as ConnectivityManager).activeNetworkInfo
        } catch (e: Exception) {
            LogUtil.logger.e(
                "NetworkUtil",
                "getNetworkType error=[" + LogUtil.getStackTraceMsg(e) + "]"
            )
        }
    }

    @RequiresApi(21)
    class NetworkStatusCallback(@JvmField val listener: ConnectListener?) :
        ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Refreshes the cache before notifying, so the listener's queries see the new network.
            updateNetworkInfo()
            LogUtil.logger.d(
                "TrackUpload",
                "onAvailable is calling, The network status changes, upload data.",
                null
            )
            listener?.onNetworkChanged()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // Capability changes are only logged; the cache is not refreshed here.
            LogUtil.logger.d("TrackUpload", "onCapabilitiesChanged is calling.", null)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Refreshes the cache on loss but, unlike onAvailable, does not notify the listener.
            updateNetworkInfo()
            LogUtil.logger.d("TrackUpload", "onLost is calling.", null)
        }
    }

    class NetworkStateReceiver(@JvmField val listener: ConnectListener?) :
        BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) return
            // Only the connectivity-change broadcast is handled. Refreshing first makes the logged
            // isNetworkAvailable result reflect the new state.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent?.action) {
                updateNetworkInfo()
                LogUtil.logger.d(
                    "TrackUpload",
                    "The network status changes, upload data. NetworkConnectedStatus = ${isNetworkAvailable(
                            context
                        )}",
                    null
                )
                listener?.onNetworkChanged()
            }
        }
    }

    interface ConnectListener {
        fun onNetworkChanged()
    }
}
