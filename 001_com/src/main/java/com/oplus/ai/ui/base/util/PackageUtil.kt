/*
 * Reads an integer from a fixed package's manifest meta-data and checks the device model against
 * an exclusion list.
 */
package com.oplus.ai.ui.base.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PackageUtil {

    @JvmField
    val excludedModels = arrayOf("PHZ110", "PHY110", "PHY120", "PJX110")

    /**
     * 获取 com.coloros.accessibilityassistant 的 Meta-Data 中的值
     */
    @JvmStatic
    fun getMetadataInt(context: Context, key: String): Int? {
        // There are three outcomes. The stored value comes back, or 0 if the key is absent, per
        // Bundle.getInt; null comes back when the app has no meta-data bundle; and -1 comes back
        // when the lookup throws, for example if the package is not installed.
        return runCatching {
            context.packageManager.getApplicationInfo(
                "com.coloros.accessibilityassistant",
                PackageManager.GET_META_DATA
            ).metaData?.getInt(key)
        }.onSuccess {
            AppLogger.d(
                "PackageUtil",
                "getMetadataInt pkgName:com.coloros.accessibilityassistant, key:$key, result:$it"
            )
        }.onFailure {
            AppLogger.w("PackageUtil", "getMetadataInt failed, ${it.message}")
        }.getOrElse { -1 }
    }

    @JvmStatic
    fun isModelAllowed(): Boolean {
        val model = Build.MODEL
        AppLogger.i("PackageUtil", "current model = $model")
        return !excludedModels.contains(model)
    }
}
