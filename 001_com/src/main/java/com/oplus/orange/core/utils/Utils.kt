/*
 * Stateless helpers for two-digit hex formatting of bytes, timestamps in TIME_FORMAT, installed
 * package version lookup, and JSON reading and writing through one shared gson field. Failures in
 * lookup and parsing are swallowed: callers get -1, null or 0 instead of an exception, so they
 * must check for these values.
 */
package com.oplus.orange.core.utils

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.g_2
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import u2.a_2

object Utils {
    private const val TAG = "Utils"

    const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS"

    private val gson = g_2()

    @JvmStatic
    @JvmOverloads
    fun byteToHex(b: Byte, upperCase: Boolean = false): String {
        // Masking with 0xFF maps negative bytes to 0..255, so -1 gives "ff" rather than
        // "ffffffff".
        var str = Integer.toHexString(b.toInt() and 0xFF)
        // Pads single digits, e.g. 10 gives "a", then "0a", so the result always has two
        // characters.
        if (str.length < 2) {
            str = "0$str"
        }
        return if (upperCase) str.uppercase() else str
    }

    /**
     * [TIME_FORMAT]
     */
    @JvmStatic
    fun currentFormatTime(): String {
        // A new formatter each call, since SimpleDateFormat is not thread-safe; it uses the
        // default locale and time zone.
        return SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(Calendar.getInstance().time)
    }

    @JvmStatic
    fun currentTime(): Long {
        return Calendar.getInstance().time.time
    }

    @JvmStatic
    fun getVersionCode(context: Context, pkgName: String): Int {
        // Stays -1 when the package is not found; other exceptions still propagate.
        var version = -1
        try {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(pkgName, 0)
            version = pi.versionCode
        } catch (ignore: PackageManager.NameNotFoundException) {
        }

        return version
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> parseJsonWithInput(input: InputStream, type: Type): T? {
        var reader: InputStreamReader? = null
        var ret: T? = null
        try {
            // Uses the platform default charset, and closing this reader in finally also closes
            // the caller's stream.
            reader = InputStreamReader(input)
            ret = gson.b(reader, a_2.get(type) as a_2<T>)
        } catch (e: Exception) {
            OrangeLog.e(TAG, "parseJson for $type err. $e")
        } finally {
            reader?.close()
        }

        return ret
    }

    @JvmStatic
    fun <T> parseJsonWithStr(jsonStr: String, type: Type): T? {
        var ret: T? = null
        try {
            ret = gson.c<T>(jsonStr, type)
        } catch (e: Exception) {
            OrangeLog.e(TAG, "parseJson for $type err. $e")
        }
        return ret
    }
    /**
     * [TIME_FORMAT]
     */
    @JvmStatic
    fun parseTime(timestamp: String): Long {
        try {
            // A null parse result or any exception yields 0, which callers cannot tell apart from
            // a real epoch timestamp.
            return SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(timestamp)?.time ?: 0
        } catch (e: Exception) {
        }
        return 0L
    }

    @JvmStatic
    fun toJson(any: Any?): String {
        return gson.g(any)
    }
}
