/*
 * Reads and writes preference values through a MultiProcessSharedPreferences instance for the
 * given file name. Reads pass the caller's default through, or 0 for getLong. Each put goes
 * through one editor and is applied right away, so callers never commit themselves.
 */
package com.oplus.nearx.track.internal.storage.sharedprefs

import android.content.Context

internal class MultiProcessPreferenceImpl(context: Context, fileName: String) : PreferenceStorage {

    private val sharedPreferences =
        MultiProcessSharedPreferences(context, fileName)

    /**
     * One editor is created at construction and reused by every put method.
     */
    private val editor = sharedPreferences.EditorImpl()

    override fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
        editor.apply()
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }

    override fun putString(key: String, value: String?) {
        editor.putString(key, value)
        editor.apply()
    }

    override fun getString(key: String, defValue: String?): String? {
        return sharedPreferences.getString(key, defValue)
    }

    override fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, 0L)
    }

    override fun putLong(key: String, value: Long) {
        editor.putLong(key, value)
        editor.apply()
    }

    override fun getInt(key: String, defValue: Int): Int {
        return sharedPreferences.getInt(key, defValue)
    }
}
