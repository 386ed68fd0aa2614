/*
 * Checks whether the active network uses a given transport and has validated internet, and can
 * reject a network that also carries any blocked transport.
 */
package com.oplus.rensalia.download.engine.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.oplus.rensalia.base.utils.LogUtil
import kotlin.jvm.JvmStatic

object NetworkTransportUtil {

    @JvmStatic
    fun isTransportValidated(context: Context, transport: Int, black: List<Int>? = null): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only the active network is examined; with no active network or no capabilities, the
            // result is false.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false

            // 检查黑名单
            var blocked = false
            if (black != null) {
                for (item in black) {
                    if (caps.hasTransport(item)) {
                        blocked = true
                        LogUtil.warn("NetworkUtil", "isTransportValidated black = $item")
                        break
                    }
                }
            }
            // A blocked transport wins even when the wanted transport is also present.
            if (blocked) return false

            // The network needs the transport plus both the internet and validated capabilities;
            // any exception is logged and reported as false.
            caps.hasTransport(transport) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        } catch (e: Throwable) {
            LogUtil.e("NetworkUtil", "isTransportValidated check err. $e")
            false
        }
    }
}
