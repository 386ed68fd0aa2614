/*
 * Builds a "personal_switch" event whose parameters carry the switch state as "1" or "0" and the
 * clock time at which getParams runs.
 */
package com.oplus.rensalia.third.dcs.data

class PersonalSwitchTrack(val switchOn: Boolean) : ITrackData {

    companion object {
    }

    override fun getEventName(): String {
        return "personal_switch"
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("switch", if (switchOn) "1" else "0")
            put("timestamp", System.currentTimeMillis().toString())
        }
    }
}
