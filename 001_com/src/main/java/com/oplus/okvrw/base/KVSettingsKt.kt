/*
 * Holds three shared KVSettings presets, each built on first use, which OKVRW.init picks by engine
 * type.
 */
@file:JvmName("KVSettingsKt")

package com.oplus.okvrw.base

internal val dataStoreSettings by lazy {
    KVSettings(true, false, KVType.SHARED_PREFERENCES)
}

internal val spSettings by lazy {
    KVSettings()
}

internal val mmkvSettings by lazy {
    KVSettings(false, false, KVType.SHARED_PREFERENCES)
}
