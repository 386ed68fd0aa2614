/*
 * A logging interface with one method per level, verbose through error; each takes a tag, a
 * message and varargs and returns a Boolean.
 */
package com.oplus.nearx.track.internal.utils

interface TrackLogger {

    fun logV(tag: String, msg: String, vararg args: Any?): Boolean

    fun logD(tag: String, msg: String, vararg args: Any?): Boolean

    fun logI(tag: String, msg: String, vararg args: Any?): Boolean

    fun logW(tag: String, msg: String, vararg args: Any?): Boolean

    fun logE(tag: String, msg: String, vararg args: Any?): Boolean
}
