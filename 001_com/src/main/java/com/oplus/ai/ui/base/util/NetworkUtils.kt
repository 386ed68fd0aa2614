/*
 * Reports whether the active network can reach the internet, treating any lookup failure as
 * offline.
 */
package com.oplus.ai.ui.base.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        return try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
                val network = activeNetwork
                val networkCapabilities = getNetworkCapabilities(network)
                if (networkCapabilities == null) {
                    false
                } else {
                    val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    // Both capabilities are required: a network that offers internet but has not
                    // passed validation counts as unavailable.
                    val result = hasInternet && isValidated
                    AppLogger.i("NetworkUtil", "isNetworkAvailable available:$result")
                    result
                }
            }
        } catch (e: RuntimeException) {
            AppLogger.e("NetworkUtil", "isNetworkAvailable check err. ${e.message}")
            false
        }
    }
}
