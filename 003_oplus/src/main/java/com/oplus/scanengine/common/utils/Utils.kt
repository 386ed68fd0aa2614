/*
 * Groups helpers for package queries, manifest metadata and URL scheme handling; each lookup
 * catches any exception and returns a default.
 */
package com.oplus.scanengine.common.utils

import android.content.Context
import android.content.pm.PackageManager

object Utils {

    private const val HTTP = "http"
    private const val HTTPS = "https"

    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        return try {
            // A null packageName throws at !!, and the catch turns that into false, the same
            // result as an uninstalled package.
            context.packageManager.getPackageInfo(packageName!!, 0) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获得元数据
     */
    fun getMetaData(context: Context, pkg: String, key: String): Boolean {
        try {
            val pk = context.packageManager.getApplicationInfo(
                pkg,
                PackageManager.GET_META_DATA
            )
            // A missing key gives false; metadata that is null throws, and the catch logs it and
            // returns false.
            return pk.metaData.getBoolean(key)
        } catch (e: Exception) {
            LogUtils.e("Util", "get metadata failed:$e")
        }
        return false
    }

    fun getAccessibilityName(context: Context?): String {
        // A null context gives "null.AccessibilityProvider", because the null from the safe call
        // is concatenated as text.
        return context?.packageName + ".AccessibilityProvider"
    }

    fun getIntMetaData(context: Context, pkg: String, key: String): Int {
        try {
            val pk = context.packageManager.getApplicationInfo(
                pkg,
                PackageManager.GET_META_DATA
            )
            return pk.metaData.getInt(key)
        } catch (e: Exception) {
            LogUtils.e("Util", "get metadata failed:$e")
        }
        return 0
    }

    fun normalizeUrl(urlString: String): String {
        var url = urlString
        when {
            url.startsWith("$HTTP://") || url.startsWith("$HTTPS://") -> {

            }

            url.startsWith("${HTTP.uppercase()}://") -> {
                url = url.substring(4)
                url = "$HTTP$url"
            }

            url.startsWith("${HTTPS.uppercase()}://") -> {
                url = url.substring(5)
                url = "$HTTPS$url"
            }

            else -> {
                url = "$HTTP://$url"
            }
        }
        return url
    }

}
