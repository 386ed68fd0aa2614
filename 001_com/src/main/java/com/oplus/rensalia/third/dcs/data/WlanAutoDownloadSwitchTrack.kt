/*
 * Builds a "wlan_auto_download_switch" event that always reports the switch as "1", along with the
 * time at which getParams runs.
 */
package com.oplus.rensalia.third.dcs.data

class WlanAutoDownloadSwitchTrack : ITrackData {

    private companion object {
    }

    override fun getEventName(): String {
        return "wlan_auto_download_switch"
    }
    override fun getParams(): Map<String, String> {
        return HashMap<String, String>().apply {
            put("switch", "1")
            put("timestamp", System.currentTimeMillis().toString())
        }
    }
}
