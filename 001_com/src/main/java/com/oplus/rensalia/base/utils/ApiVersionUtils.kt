/*
 * Answers Android SDK-level checks and gives the OplusBuild OS version, read once and cached.
 */
package com.oplus.rensalia.base.utils

import android.os.Build
import com.oplus.os.OplusBuild

object ApiVersionUtils {
    @JvmStatic
    val isAndroid15OrLater get() = Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    @JvmStatic
    fun isS() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    val oplusVersion by lazy {
        // Any failure in the read yields 0.
        runCatching { OplusBuild.getOplusOSVERSION() }.getOrDefault(0)
    }
}
