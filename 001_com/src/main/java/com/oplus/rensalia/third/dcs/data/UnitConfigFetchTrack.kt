/*
 * Reports one unit configuration fetch under "unit_performance". The caller sets eventType,
 * success, code, config, version and msg, while the timestamp and cost come from TimeMonitor's
 * start time and duration.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.utils.TimeMonitor

class UnitConfigFetchTrack(marker : Int = 0) : TimeMonitor(true), ITrackData{

    var eventType: String = ""
    var success: Int = 0
    var code: Int = 0
    var config: String = ""
    var version: Long = 0
    var msg: String = ""

    companion object {
    }

    override fun getCategory(): String {
        return "unit_performance"
    }

    override fun getEventName(): String {
        return "unit_config_fetch"
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("event_type", eventType)
            put("success", success.toString())
            put("code", code.toString())
            // The whole config string is sent unchanged as a single parameter.
            put("config", config)
            put("timestamp", startTime.toString())
            put("cost", duration.toString())
            put("ver", version.toString())
            put("msg", msg)
        }
    }

}
