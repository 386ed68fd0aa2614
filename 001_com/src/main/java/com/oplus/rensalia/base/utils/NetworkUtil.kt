/*
 * Answers whether the device's currently active network can reach the internet, over any transport
 * or only over Wi-Fi or cellular. Each check asks the ConnectivityManager for the active network's
 * capabilities and needs both the internet and validated capabilities. It returns false when there
 * is no active network or when anything is thrown.
 */
package com.oplus.rensalia.base.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtil {

    @JvmStatic
    fun isWifiValidated(context: Context) : Boolean {
        try {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null capability set, as when no network is active, ends the check with false
            // before any transport is tested.
            val networkCapabilities =
                cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // Validated means the system has confirmed that internet access works on this network,
            // not just that the network declares the internet capability.
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        } catch (t: Throwable) {
            LogUtil.error(TAG, "isWifiValidated check err. ${t.message}")
        }
        // Reached only after a caught Throwable, which is logged and turned into false.
        return false
    }

    @JvmStatic
    fun isCellularValidated(context: Context) : Boolean {
        try {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities =
                cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // Only the active network is checked, so a working cellular link reports false while
            // Wi-Fi is the active network.
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        } catch (t: Throwable) {
            LogUtil.error(TAG, "isWifiValidated check err. ${t.message}")
        }
        return false
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        try {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities =
                cm.getNetworkCapabilities(cm.activeNetwork) ?: return false

            // No transport is required here, so any validated active network counts.
            val available = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            LogUtil.debug(TAG, "isNetworkAvailable available:" + available)
            return available
        } catch (t: Throwable) {
            LogUtil.error(TAG, "isNetworkAvailable check err. ${t.message}")
        }
        return false
    }

    private const val TAG: String = "NetworkUtil"
}
