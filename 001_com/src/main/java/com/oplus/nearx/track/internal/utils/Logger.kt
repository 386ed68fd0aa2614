package com.oplus.nearx.track.internal.utils

import android.util.Log

/**
 * Tracking SDK logger. Verbose and debug lines are written only when debuggable is true; info,
 * warn and error lines always go to logcat.
 */
class Logger(@Volatile var debuggable: Boolean) {

    fun v(tag: String, msg: String, throwable: Throwable? = null) {
        if (debuggable) Log.v(TAG_PREFIX + tag, msg, throwable)
    }

    fun d(tag: String, msg: String, throwable: Throwable? = null) {
        if (debuggable) Log.d(TAG_PREFIX + tag, msg, throwable)
    }

    fun i(tag: String, msg: String, throwable: Throwable? = null) {
        Log.i(TAG_PREFIX + tag, msg, throwable)
    }

    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        Log.w(TAG_PREFIX + tag, msg, throwable)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(TAG_PREFIX + tag, msg, throwable)
    }

    private companion object {
        const val TAG_PREFIX = "Track."
    }
}
