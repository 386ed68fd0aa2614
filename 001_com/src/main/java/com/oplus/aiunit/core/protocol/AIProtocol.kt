package com.oplus.aiunit.core.protocol

import com.oplus.rensalia.BuildConfig

/**
 * The protocol version this service speaks to its clients: major * 10 + minor of the app's version
 * name (14.2.x speaks 142), the numbers the version gates of the configs compare against.
 */
object AIProtocol {

    @JvmStatic
    fun getClientProtocol(): Int = protocolOf(BuildConfig.VERSION_NAME)

    @JvmStatic
    fun protocolOf(versionName: String?): Int {
        val parts = versionName?.split(".") ?: return 0
        val major = parts.getOrNull(0)?.toIntOrNull() ?: return 0
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return major * 10 + minor
    }
}
