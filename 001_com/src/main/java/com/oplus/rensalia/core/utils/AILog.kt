package com.oplus.rensalia.core.utils

import android.content.Context
import android.util.Log

/**
 * Log of the client-facing core classes. Before [init] every level is logged; after it, debug mode
 * keeps every level and release mode keeps info and above.
 */
object AILog {
    private const val TAG = "RensaLia-AI-"

    @Volatile
    private var minLevel = Log.VERBOSE

    @JvmStatic
    fun init(context: Context, debug: Boolean) {
        minLevel = if (debug) Log.VERBOSE else Log.INFO
        i("AILog", "init ${context.packageName} debug: $debug")
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (minLevel <= Log.INFO) Log.i(TAG + tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        if (minLevel <= Log.WARN) Log.w(TAG + tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (minLevel <= Log.ERROR) Log.e(TAG + tag, msg, tr)
    }
}
