/*
 * Exposes a config entry's state only through getters, so each implementation decides how those
 * values are stored and refreshed.
 */
package com.oplus.nearx.track.internal.remoteconfig

interface ConfigSnapshot {

    fun getName(): String

    fun isEnabled(): Boolean

    fun getUrl(): String

    fun getInterval(): Long

    fun getTimeout(): Long

    fun getMaxAge(): Long

    fun getLastUpdateTime(): Long

    fun getRetryCount(): Int

    fun getPriority(): Int

    fun isForceUpdate(): Boolean
}
