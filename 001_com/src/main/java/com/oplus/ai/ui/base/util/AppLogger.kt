/*
 * Gives Java callers static log calls at four levels, each forwarded to the LogUtil call of the
 * same level; the other names are aliases, with debug, log and logDebug going through d and info
 * and logInfo through i.
 */
package com.oplus.ai.ui.base.util

import com.oplus.rensalia.base.utils.LogUtil

/**
 * Log of the settings screens; it writes through [LogUtil], so the same level switch applies.
 */
object AppLogger {

    @JvmStatic
    fun d(tag: String, msg: String) = LogUtil.debug(tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = LogUtil.info(tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = LogUtil.warn(tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = LogUtil.error(tag, msg)

    @JvmStatic
    fun debug(tag: String, msg: String) = d(tag, msg)

    @JvmStatic
    fun info(tag: String, msg: String) = i(tag, msg)

    @JvmStatic
    fun log(tag: String, msg: String) = d(tag, msg)

    @JvmStatic
    fun logDebug(tag: String, msg: String) = d(tag, msg)

    @JvmStatic
    fun logInfo(tag: String, msg: String) = i(tag, msg)
}
