/*
 * Background download event sent as download_background under the default ai_settings category.
 */
package com.oplus.rensalia.third.dcs.data

import java.util.HashMap

internal class DownloadBackgroundTrack(
    val scene: String,
    val fromCaller: Boolean,
    val userInitiated: Boolean
) : ITrackData {
    private companion object {}

    override fun getEventName(): String {
        return "download_background"
    }

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["scene"] = scene
        params["caller"] = if (fromCaller) "1" else "0"
        params["state"] = if (userInitiated) "user" else "other"
        // The timestamp is read when getParams runs rather than when the record is built, so each
        // call can differ.
        params["timestamp"] = System.currentTimeMillis().toString()
        return params
    }
}
