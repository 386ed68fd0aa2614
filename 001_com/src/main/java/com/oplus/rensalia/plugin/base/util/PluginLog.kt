/*
 * Wraps android.util.Log for the plugin, checking every call against one shared level before it
 * logs. Both init and setDevMode switch that level between VERBOSE, which lets all output through,
 * and WARN, which drops verbose, debug and info output. Until either one runs, the level stays at
 * VERBOSE. Most methods add the root tag as a prefix to their tag, and the Mask variants first
 * pass the message through maskPath.
 */
package com.oplus.rensalia.plugin.base.util

import android.util.Log

object PluginLog {

    private const val ROOT_TAG = "RensaLia-Plugin"
    /**
     * Compared against Android's priority constants, which rise from VERBOSE (2) to ERROR (6); a
     * call logs only when its priority is at or above this value.
     */
    private var logLevel = Log.VERBOSE
    private var isDevelopMode = false

    private const val TAG = "PluginLog"

    private const val HIDE_MULTI = "****"
    private const val NUM_1 = 1
    private const val NUM_2 = 2
    private const val NUM_3 = 3

    @JvmStatic
    fun init(debug: Boolean) {
        // Logged before the level changes, so the previous level filters it; on a first call that
        // is the default VERBOSE, so it appears even when debug is false.
        v(TAG, "init debug: $debug")
        logLevel = if (debug) {
            isDevelopMode = true
            Log.VERBOSE
        } else {
            isDevelopMode = false
            Log.WARN
        }
    }

    /**
     * Applies the same level switch as init, but without init's opening verbose line.
     */
    @JvmStatic
    fun setDevMode(enable: Boolean) {
        logLevel = if (enable) {
            isDevelopMode = true
            Log.VERBOSE
        } else {
            isDevelopMode = false
            Log.WARN
        }
    }

    /**
     * Overloads without a tag log under the bare root tag, with no suffix.
     */
    @JvmStatic
    fun v(msg: String) {
        if (logLevel <= Log.VERBOSE) {
            Log.v(ROOT_TAG, msg)
        }
    }

    @JvmStatic
    fun d(msg: String) {
        if (logLevel <= Log.DEBUG) {
            Log.d(ROOT_TAG, msg)
        }
    }

    @JvmStatic
    fun i(msg: String) {
        if (logLevel <= Log.INFO) {
            Log.i(ROOT_TAG, msg)
        }
    }

    @JvmStatic
    fun w(msg: String) {
        if (logLevel <= Log.WARN) {
            Log.w(ROOT_TAG, msg)
        }
    }

    @JvmStatic
    fun e(msg: String) {
        if (logLevel <= Log.ERROR) {
            Log.e(ROOT_TAG, msg)
        }
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        if (logLevel <= Log.VERBOSE) {
            // Tagged calls log under "RensaLia-Plugin-<tag>", so setting tag "Loader" gives
            // "RensaLia-Plugin-Loader".
            Log.v("$ROOT_TAG-$tag", msg)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (logLevel <= Log.DEBUG) {
            Log.d("$ROOT_TAG-$tag", msg)
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (logLevel <= Log.INFO) {
            Log.i("$ROOT_TAG-$tag", msg)
        }
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        if (logLevel <= Log.WARN) {
            Log.w("$ROOT_TAG-$tag", msg)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        if (logLevel <= Log.ERROR) {
            Log.e("$ROOT_TAG-$tag", msg)
        }
    }

    @JvmStatic
    fun println(priority: Int, tag: String?, msg: String) {
        // Unlike the other methods, this one passes the caller's tag to Log without the root
        // prefix and checks any priority against the level; under WARN, Log.INFO (4) is dropped
        // and Log.ERROR (6) is kept.
        if (priority >= logLevel) {
            Log.println(priority, tag, msg)
        }
    }

    @JvmStatic
    fun iMask(tag: String, msg: String) {
        if (logLevel <= Log.INFO) {
            Log.i("$ROOT_TAG-$tag", maskPath(msg))
        }
    }

    @JvmStatic
    fun dMask(tag: String, msg: String) {
        if (logLevel <= Log.DEBUG) {
            Log.d("$ROOT_TAG-$tag", maskPath(msg))
        }
    }

    @JvmStatic
    fun vMask(tag: String, msg: String) {
        if (logLevel <= Log.VERBOSE) {
            Log.v("$ROOT_TAG-$tag", maskPath(msg))
        }
    }

    @JvmStatic
    fun eMask(tag: String, msg: String) {
        if (logLevel <= Log.ERROR) {
            Log.e("$ROOT_TAG-$tag", maskPath(msg))
        }
    }

    @JvmStatic
    fun wMask(tag: String, msg: String) {
        if (logLevel <= Log.WARN) {
            Log.w("$ROOT_TAG-$tag", maskPath(msg))
        }
    }

    /**
     * Masks a path by keeping its first two and last two segments and replacing the ones in
     * between with "****". For example, 'a/b/c/d/e/f.jpg' is replaced with 'a/b/****/e/f.jpg'.
     *
     * @param path Path string.
     *
     * @return Masked path, or an empty string for a null or empty path.
     */
    @JvmStatic
    fun maskPath(path: String?): String {
        if (path.isNullOrEmpty()) {
            return ""
        }
        val ls = path.split("/")
        // Up to three segments, as in 'a/b/c', are returned as they are, since nothing lies
        // between the kept ends.
        if (ls.size <= NUM_3) {
            return path
        }
        // Four segments have none between the first two and last two, so the third is hidden.
        if (ls.size == NUM_3 + NUM_1) {
            return ls[0] + "/" + ls[NUM_1] + "/" + HIDE_MULTI + "/" + ls[NUM_3]
        }
        return (ls[0] + "/" + ls[NUM_1] + "/" + HIDE_MULTI
                + "/" + ls[ls.size - NUM_2] + "/" + ls[ls.size - NUM_1])
    }

    /**
     * Overloads that take a Throwable hand ex to Log along with the message, and the same level
     * check as the two-argument forms filters them.
     */
    @JvmStatic
    fun e(msg: String, ex: Throwable?) {
        if (logLevel <= Log.ERROR) {
            Log.e(ROOT_TAG, msg, ex)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String, ex: Throwable?) {
        if (logLevel <= Log.ERROR) {
            Log.e("$ROOT_TAG-$tag", msg, ex)
        }
    }

    @JvmStatic
    fun eMask(tag: String, msg: String, ex: Throwable?) {
        if (logLevel <= Log.ERROR) {
            // Only the message is masked; ex and its stack trace go to Log unchanged.
            Log.e("$ROOT_TAG-$tag", maskPath(msg), ex)
        }
    }

    @JvmStatic
    fun w(tag: String, msg: String, ex: Throwable?) {
        if (logLevel <= Log.WARN) {
            Log.w("$ROOT_TAG-$tag", msg, ex)
        }
    }

    @JvmStatic
    fun wMask(tag: String, msg: String, ex: Throwable?) {
        if (logLevel <= Log.WARN) {
            Log.w("$ROOT_TAG-$tag", maskPath(msg), ex)
        }
    }
}
