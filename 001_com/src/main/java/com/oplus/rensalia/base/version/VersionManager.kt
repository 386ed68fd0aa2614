/*
 * Reports whether a given SDK version meets a fixed minimum.
 */
package com.oplus.rensalia.base.version

import android.content.Context

object VersionManager {
    private const val MIN_SDK_VERSION_DEFAULT = 100

    fun checkSdkVersionSupported(context: Context, sdkVersion: Int): Boolean {
        val minVersion = MIN_SDK_VERSION_DEFAULT
        // Inclusive bound: 100 passes, 99 fails.
        return sdkVersion >= minVersion
    }
}
