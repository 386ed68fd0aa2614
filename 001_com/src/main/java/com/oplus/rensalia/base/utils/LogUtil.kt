/*
 * Wraps android.util.Log with a shared level threshold and a tag prefix. Sanitized variants
 * shorten slash-separated paths unless dev mode is on. setDevMode, called by LogSwitchObserver,
 * moves the threshold between VERBOSE and INFO and forwards the mode to PluginLog. Plain variants
 * swap an empty message for a placeholder.
 */
package com.oplus.rensalia.base.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.oplus.rensalia.plugin.base.util.PluginLog
import org.koin.core.component.KoinComponent

object LogUtil: KoinComponent {
    const val TAG = "RensaLia-"
    private const val DEBUG = Log.DEBUG
    private const val VERBOSE = Log.VERBOSE
    private const val ERROR = Log.ERROR
    private const val INFO = Log.INFO
    private const val WARN = Log.WARN
    private const val MASK_LENGTH = 4

    /**
     * Starts at VERBOSE, so everything logs until setDevMode runs; a call is emitted only when
     * this is at or below its own level.
     */
    var logLevel = VERBOSE
        private set

    @Volatile
    var devMode = false
        private set

    @Volatile
    var logSwitchFlag = false
    /**
     * Created on first access with a main-looper handler, so its onChange runs on the main thread.
     */
    val logSwitchObserver by lazy { LogSwitchObserver(Handler(Looper.getMainLooper())) }

    @Volatile
    var isLogSwitchObserverRegistered = false

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (logLevel <= DEBUG) Log.d("$TAG$tag", ensureNotEmpty(msg))
    }

    @JvmStatic
    fun d(tag: String, msg: String) = debug(tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = info(tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = warn(tag, msg)

    @JvmStatic
    fun p(tag: String, msg: String) = info(tag, msg)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, tr: Throwable? = null) = errorWithThrowable(tag, msg, tr)

    @JvmStatic
    fun debugSanitized(tag: String, msg: String) {
        if (logLevel <= DEBUG) Log.d("$TAG$tag", sanitize(msg))
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        if (logLevel <= ERROR) Log.e("$TAG$tag", ensureNotEmpty(msg))
    }

    @JvmStatic
    fun errorWithThrowable(tag: String, msg: String, tr: Throwable?) {
        if (logLevel <= ERROR) Log.e("$TAG$tag", ensureNotEmpty(msg), tr)
    }

    @JvmStatic
    fun errorSanitized(tag: String, msg: String) {
        if (logLevel <= ERROR) Log.e("$TAG$tag", sanitize(msg))
    }

    @JvmStatic
    fun errorSanitizedWithThrowable(tag: String, msg: String, tr: Throwable?) {
        if (logLevel <= ERROR) Log.e("$TAG$tag", sanitize(msg), tr)
    }

    @JvmStatic
    fun ensureNotEmpty(logMsg: String): String {
        return if (logMsg.isEmpty()) "empty log" else logMsg
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        if (logLevel <= INFO) Log.i("$TAG$tag", ensureNotEmpty(msg))
    }

    @JvmStatic
    fun infoSanitized(tag: String, msg: String) {
        if (logLevel <= INFO) Log.i("$TAG$tag", sanitize(msg))
    }

    @JvmStatic
    fun sanitize(message: String?): String {
        // Null and empty both give an empty string, unlike the placeholder from ensureNotEmpty.
        if (message.isNullOrEmpty()) {
            return ""
        }
        if (devMode) {
            return message
        }

        return message.split(" ")
            .map { part -> "/".takeIf { it in part }?.let { _ ->
                part.split("/").takeIf { it.size > 3 }?.let { list ->
                    "${list.first()}/****/${list[list.size-2]}/${list.last()}"
                } ?: part
            } ?: part }
            .joinToString(" ")
    }

    /**
     * Keeps the first 3 and last 4 characters and stars the middle. A middle longer than 4 becomes
     * four stars plus its length, e.g. 12 characters give the first 3, "****[5]", then the last 4.
     */
    fun maskString(input: String?): String {
        if (input.isNullOrEmpty()) return ""

        val length = input.length
        // Seven characters or fewer leave no middle to hide, so all become stars.
        if (length <= MASK_LENGTH + 3) {
            return "*".repeat(length)
        }

        val prefix = input.take(3)
        val middleLength = length - MASK_LENGTH - 3
        val masked = if (middleLength <= MASK_LENGTH) {
            "*".repeat(middleLength)
        } else {
            "*".repeat(MASK_LENGTH) + "[$middleLength]"
        }
        val suffix = input.substring(length - MASK_LENGTH)

        return "$prefix$masked$suffix"
    }

    @JvmStatic
    fun setDevMode(enable: Boolean) {
        // The level is only ever VERBOSE or INFO, so this line is always logged, even when
        // switching off.
        LogUtil.info("${TAG}LogUtil", "setDevMode enable:$enable")
        if (enable) {
            logLevel = VERBOSE
            devMode = true
        } else {
            logLevel = INFO
            devMode = false
        }
        PluginLog.setDevMode(devMode)
    }

    @JvmStatic
    fun verbose(tag: String, msg: String) {
        if (logLevel <= VERBOSE) {
            Log.v("$TAG$tag", ensureNotEmpty(msg))
        }
    }

    @JvmStatic
    fun verboseSanitized(tag: String, msg: String) {
        if (logLevel <= VERBOSE) {
            Log.v("$TAG$tag", sanitize(msg))
        }
    }

    @JvmStatic
    fun warn(tag: String, msg: String) {
        if (logLevel <= WARN) Log.w("$TAG$tag", ensureNotEmpty(msg))
    }

    @JvmStatic
    fun warnWithThrowable(tag: String, msg: String, tr: Throwable?) {
        if (logLevel <= WARN) {
            // Unlike errorWithThrowable, the throwable is added to the text rather than passed to
            // Log, so no stack trace is printed.
            val realMsg = msg.ifEmpty { "empty log" }
            Log.w("$TAG$tag", "$TAG$tag: $realMsg, $tr")
        }
    }

    @JvmStatic
    fun warnSanitized(tag: String, msg: String) {
        if (logLevel <= WARN) Log.w("$TAG$tag", sanitize(msg))
    }
}
