/*
 * Implements SharedPreferences without storing anything. Each getter returns the default passed
 * in, contains is false for any key, and edit returns an editor whose put, remove and clear calls
 * return that same editor, so chained calls still compile and run. Listener registration is
 * accepted and ignored, since no value can change.
 */
package com.oplus.nearx.track.internal.storage.sharedprefs

import android.content.SharedPreferences

/**
 * Used when the preference file cannot be opened: holds nothing, reads give the defaults and
 * writes are dropped.
 */
internal class EmptySharedPreferences : SharedPreferences {
    /**
     * A new map on each call, so a caller that modifies it changes nothing here.
     */
    override fun getAll(): MutableMap<String, *> = mutableMapOf<String, Any?>()

    override fun getString(key: String?, defValue: String?): String? = defValue

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = defValues

    override fun getInt(key: String?, defValue: Int): Int = defValue

    override fun getLong(key: String?, defValue: Long): Long = defValue

    override fun getFloat(key: String?, defValue: Float): Float = defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = defValue

    override fun contains(key: String?): Boolean = false

    override fun edit(): SharedPreferences.Editor = EmptyEditor()

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
    }

    private class EmptyEditor : SharedPreferences.Editor {
        override fun putString(key: String?, value: String?): SharedPreferences.Editor = this

        override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor = this

        override fun putInt(key: String?, value: Int): SharedPreferences.Editor = this

        override fun putLong(key: String?, value: Long): SharedPreferences.Editor = this

        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor = this

        override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor = this

        override fun remove(key: String?): SharedPreferences.Editor = this

        override fun clear(): SharedPreferences.Editor = this

        /**
         * commit reports false, so callers that check it learn the write did not happen. apply has
         * no result to report.
         */
        override fun commit(): Boolean = false

        override fun apply() {
        }
    }
}
