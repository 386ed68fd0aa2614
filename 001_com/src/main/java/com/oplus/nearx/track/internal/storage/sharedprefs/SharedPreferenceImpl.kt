/*
 * Implements PreferenceStorage over the platform SharedPreferences file, opened in private mode.
 * Reads pass the caller's default through, or 0 for getLong. Each put is applied at once through a
 * single editor obtained at construction, and the disk write happens asynchronously.
 */
package com.oplus.nearx.track.internal.storage.sharedprefs

import android.content.Context
import android.content.SharedPreferences
import com.oplus.nearx.track.internal.utils.LogUtil

internal class SharedPreferenceImpl(context: Context, fileName: String) : PreferenceStorage {

    companion object {
        private const val TAG = "SharePreferenceImpl"
    }

    /**
     * If opening the file throws, the exception is logged as a warning and an
     * EmptySharedPreferences object is used instead, so construction itself does not fail.
     */
    private val sharedPreferences: SharedPreferences = try {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    } catch (ex: Exception) {
        LogUtil.logger.w(TAG, ex.toString())
        EmptySharedPreferences()
    }
    /**
     * Taken from whichever preferences object was chosen above and shared by all three put
     * methods.
     */
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()

    override fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }

    override fun putString(key: String, value: String?) {
        editor.putString(key, value).apply()
    }

    override fun getString(key: String, defValue: String?): String? {
        return sharedPreferences.getString(key, defValue)
    }

    override fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, 0L)
    }

    override fun putLong(key: String, value: Long) {
        editor.putLong(key, value).apply()
    }

    override fun getInt(key: String, defValue: Int): Int {
        return sharedPreferences.getInt(key, defValue)
    }
}
