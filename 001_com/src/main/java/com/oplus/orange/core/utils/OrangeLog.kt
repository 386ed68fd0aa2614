/*
 * Logs with a shared tag prefix, "Orange" by default, which setTag can change. Debug and verbose
 * output is shown only when debuggable is true. The Mask variants run the message through maskPath
 * first.
 */
package com.oplus.orange.core.utils

import android.content.Context
import android.os.Process
import android.util.Log

object OrangeLog {

    /**
     * setTag can replace this value, so every later call carries the new prefix.
     */
    private var TAG = "Orange"

    /**
     * Volatile makes a flag change made on one thread visible to logging calls on other threads.
     */
    @Volatile
    var debuggable = false

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (debuggable) {
            Log.d("$TAG-$tag", msg ?: "null")
        }
    }

    @JvmStatic
    fun dMask(tag: String, msg: String?) {
        if (debuggable) {
            Log.d("$TAG-$tag", maskPath(msg))
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        Log.e("$TAG-$tag", msg ?: "null")
    }

    @JvmStatic
    fun eMask(tag: String, msg: String?) {
        Log.e("$TAG-$tag", maskPath(msg))
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        Log.i("$TAG-$tag", msg ?: "null")
    }

    @JvmStatic
    fun iMask(tag: String, msg: String?) {
        Log.i("$TAG-$tag", maskPath(msg))
    }

    @JvmStatic
    fun setTag(context: Context) {
        val packageName = context.packageName
        val idx = packageName.lastIndexOf(".")
        // For "com.example.app", idx is 11 and the prefix becomes "Orange(app)". If there is no
        // dot, a leading dot or a trailing dot, the process id is used instead.
        TAG = if (idx > 0 && idx + 1 < packageName.length) {
            "Orange(${packageName.substring(idx + 1)})"
        } else {
            "Orange(${Process.myPid()})"
        }
    }

    @JvmStatic
    fun v(tag: String, msg: String?) {
        if (debuggable) {
            Log.v("$TAG-$tag", msg ?: "null")
        }
    }

    @JvmStatic
    fun w(tag: String, msg: String?) {
        Log.w("$TAG-$tag", msg ?: "null")
    }

    @JvmStatic
    fun wMask(tag: String, msg: String?) {
        Log.w("$TAG-$tag", maskPath(msg))
    }

    @JvmStatic
    fun maskPath(path: String?): String {
        // An empty or null message gives "", whereas the plain methods print "null".
        if (path.isNullOrEmpty()) {
            return ""
        }

        val split = path.split("/")
        if (split.size > 3) {
            val s1 = split[0]
            val s2 = split[1]
            val s3 = split[split.size - 2]
            val s4 = split[split.size - 1]
            return if (split.size > 4) "$s1/$s2/****/$s3/$s4" else "$s1/$s2/****/$s4"
        }
        return path
    }
}
