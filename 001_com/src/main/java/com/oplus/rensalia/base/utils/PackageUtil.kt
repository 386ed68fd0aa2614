/*
 * Reads manifest metadata values of installed apps through the package manager, and checks the
 * device model against a fixed list of unsupported models. A failed lookup is logged and falls
 * back to a default value instead of throwing.
 */
package com.oplus.rensalia.base.utils

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

object PackageUtil {
    private const val TAG = "PackageUtil"

    @JvmStatic
    fun getMetadataInt(context: Application, key: String): Int? {
        val pkgName = "com.coloros.accessibilityassistant"
        // Returns -1 if the lookup throws and null if the app has no metadata bundle. Otherwise it
        // returns the bundle's int for the key, which Bundle gives as 0 when the key is absent.
        var ret: Int? = -1
        try {
            val info: ApplicationInfo = context.packageManager.getApplicationInfo(pkgName,
                PackageManager.GET_META_DATA)
            ret = info.metaData?.getInt(key)
            LogUtil.info(TAG, "getMetadataInt pkgName:$pkgName, key:$key, result:$ret")
        } catch (t: Throwable) {
            LogUtil.e(TAG, "getMetadataInt failed, ${t.message}")
        }

        return ret
    }

    @JvmStatic
    fun getMetadataBoolean(context: Application): Boolean {
        val pkgName = "com.oplus.rensalia"
        val key = "com.oplus.rensalia.large.model"
        var ret = false
        try {
            val info: ApplicationInfo = context.packageManager.getApplicationInfo(pkgName,
                PackageManager.GET_META_DATA)
            // A missing bundle and a missing key both give false.
            ret = info.metaData?.getBoolean(key) ?: false
            LogUtil.info(TAG, "getMetadataBoolean pkgName:$pkgName, key:$key, result:$ret")
        } catch (t: Throwable) {
            LogUtil.e(TAG, "getMetadataBoolean failed, ${t.message}")
        }

        return ret
    }

    @JvmStatic
    fun isCurrentModelSupported(): Boolean {
        val currentModel = Build.MODEL
        LogUtil.debug(TAG, "current model = $currentModel")
        // This is an exact, case-sensitive match on Build.MODEL, so any model not in the list is
        // treated as supported.
        val supported = !UNSUPPORTED_MODELS.contains(currentModel)
        return supported
    }

    private val UNSUPPORTED_MODELS: Array<String> = arrayOf(
        "PHZ110",
        "PHY110",
        "PHY120",
        "PJX110",
    )
}
