/*
 * Reads Android system properties by reflection on android.os.SystemProperties, which is looked up
 * once when the file loads. Each getter returns a fixed default (null, empty string or false) when
 * the class is missing or the call throws, and logs the error.
 */
package com.oplus.nearx.track.internal.utils

import android.util.Log

private const val TAG = "SystemProperty"

private val systemPropertiesClass: Class<*>? = try {
    Class.forName("android.os.SystemProperties")
} catch (e: ClassNotFoundException) {
    Log.e(TAG, e.message ?: "findClassError")
    null
}

fun getProperty(key: String): String? {
    val clazz = systemPropertiesClass ?: return null
    return try {
        val getMethod = clazz.getMethod("get", String::class.java)
        // If get returns null the cast throws, and the catch turns that into null.
        getMethod.invoke(null, key) as String
    } catch (th: Throwable) {
        Log.e(TAG, th.message ?: "getError")
        null
    }
}

fun getPropertyOrEmpty(key: String): String {
    val clazz = systemPropertiesClass ?: return ""
    return try {
        val getMethod = clazz.getMethod("get", String::class.java, String::class.java)
        // Passing an empty default makes unset keys come back as an empty string.
        getMethod.invoke(null, key, "") as String
    } catch (th: Throwable) {
        Log.e(TAG, th.message ?: "getError")
        ""
    }
}

fun getBooleanProperty(key: String): Boolean {
    val clazz = systemPropertiesClass ?: return false
    return try {
        val getMethod = clazz.getMethod("getBoolean", String::class.java, Boolean::class.java)
        getMethod.invoke(null, key, false) as Boolean
    } catch (th: Throwable) {
        Log.e(TAG, th.message ?: "getBooleanError")
        false
    }
}
