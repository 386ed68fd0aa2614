/*
 * Records which download conditions held, as download_satisfy under quality_index; the five
 * strings pass through unchanged, so callers decide their format.
 */
package com.oplus.rensalia.third.dcs.data

import java.util.HashMap

// 达到下载条件的情况
internal class DownloadSatisfyTrack(
    val screenOff: String,
    val charge: String,
    val connectWiFi: String,
    val downloadSpeed: String,
    val lifeTime: String
) : ITrackData {
    companion object {}

    override fun getEventName(): String {
        return "download_satisfy"
    }

    override fun getCategory(): String {
        return "quality_index"
    }

    /**
     * Keys reuse the property names, camel case included, and no value is checked for emptiness.
     */
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["screenOff"] = screenOff
        params["charge"] = charge
        params["connectWiFi"] = connectWiFi
        params["downloadSpeed"] = downloadSpeed
        params["lifeTime"] = lifeTime
        return params
    }
}
