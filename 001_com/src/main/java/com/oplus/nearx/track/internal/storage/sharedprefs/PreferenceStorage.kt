package com.oplus.nearx.track.internal.storage.sharedprefs

/**
 * Key-value storage used by the tracking SDK; implemented over SharedPreferences.
 */
internal interface PreferenceStorage {
    fun putBoolean(key: String, value: Boolean)

    fun getBoolean(key: String, defValue: Boolean): Boolean

    fun putString(key: String, value: String?)

    fun getString(key: String, defValue: String?): String?

    fun getLong(key: String): Long

    fun putLong(key: String, value: Long)

    fun getInt(key: String, defValue: Int): Int
}
