/*
 * Declares a scheduler contract with a start call and a setter for a Long interval.
 */
package com.oplus.nearx.track.internal.remoteconfig

interface ConfigScheduler {

    fun start()

    fun setInterval(intervalInMlls: Long)
}
