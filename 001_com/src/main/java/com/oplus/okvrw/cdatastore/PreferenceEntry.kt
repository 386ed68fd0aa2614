/*
 * Mutable pair of a DataStore Preferences key and its value, with equality and hashing based on
 * both fields.
 */
package com.oplus.okvrw.cdatastore

import androidx.datastore.preferences.core.Preferences

internal class PreferenceEntry(k: Preferences.Key<*>, value: Any?) {
    @JvmField
    var key: Preferences.Key<*> = k

    @JvmField
    var value: Any? = value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreferenceEntry) return false

        if (key != other.key) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Null values contribute 0, so an entry (k, null) hashes to 31 * k.hashCode().
     */
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DKV(k=$key, v=$value)"
    }
}
