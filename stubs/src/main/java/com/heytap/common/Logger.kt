/*
 * Stand-in for the vendor network kit's logger com.heytap.common.Logger, which no registry serves:
 * it prints a kit message at its level unless the host's hook takes the message (returns true).
 * The cloud config SDK's own classes also log through static calls that take the logger.
 */
package com.heytap.common

import android.util.Log

class Logger(private val minLevel: LogLevel, private val hook: LogHook?) {

    interface LogHook {
        fun verbose(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean
        fun debug(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean
        fun info(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean
        fun warn(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean
        fun error(tag: String, format: String, throwable: Throwable?, vararg obj: Any?): Boolean
    }

    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable? = null) {
        val taken = when (level) {
            LogLevel.LEVEL_VERBOSE -> hook?.verbose(tag, message, throwable)
            LogLevel.LEVEL_DEBUG -> hook?.debug(tag, message, throwable)
            LogLevel.LEVEL_INFO -> hook?.info(tag, message, throwable)
            LogLevel.LEVEL_WARNING -> hook?.warn(tag, message, throwable)
            LogLevel.LEVEL_ERROR -> hook?.error(tag, message, throwable)
        } == true
        if (!taken && level >= minLevel) {
            Log.println(Log.VERBOSE + level.ordinal, tag, if (throwable == null) message else "$message: $throwable")
        }
    }

    companion object {
        fun debug(logger: Logger, tag: String, message: String) = logger.log(LogLevel.LEVEL_DEBUG, tag, message)

        fun info(logger: Logger, tag: String, message: String) = logger.log(LogLevel.LEVEL_INFO, tag, message)

        fun error(logger: Logger, tag: String, message: String) = logger.log(LogLevel.LEVEL_ERROR, tag, message)
    }
}
