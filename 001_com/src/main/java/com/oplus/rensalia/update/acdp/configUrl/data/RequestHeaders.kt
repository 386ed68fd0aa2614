/*
 * Holds HTTP header names as compile-time string constants, so every caller spells each header the
 * same way. Because each one is a const val, its value is inlined where it is used, so changing a
 * name means recompiling the callers.
 */
package com.oplus.rensalia.update.acdp.configUrl.data

object RequestHeaders {
    const val ANDROID_VERSION: String = "android-version"
    const val OTA_VERSION: String = "ota-version"
    const val COLOROS_VERSION: String = "coloros-version"
    const val ENV: String = "env"
    const val DUID: String = "duid"
    const val MODEL: String = "model"
    const val UREGION: String = "uregion"
    const val AIBOOST_VERSION: String = "aiboost-version"
    const val RENSALIA_VERSION: String = "rensalia-version"
    const val CHANNEL_ID: String = "channel-id"
    const val OTA_TYPE: String = "ota-type"
    const val RAM: String = "ram"

    const val PRIORITY: String = "priority"
    const val PUSH_TYPE: String = "push-type"
}
