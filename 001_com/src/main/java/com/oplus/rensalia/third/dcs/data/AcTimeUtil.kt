package com.oplus.rensalia.third.dcs.data

/**
 * Reported when a push message asks for a config update; carries the time it arrived.
 */
class AcTimeUtil : ITrackData {

    override fun getEventName(): String {
        return "opush_config_update"
    }

    override fun getParams(): Map<String, String> {
        return mapOf("timestamp" to System.currentTimeMillis().toString())
    }
}
