/*
 * Declares a single callback with no arguments and no result, triggered through run.
 */
package com.oplus.nearx.track.internal.remoteconfig

interface ConfigCallback {

    fun run()
}
