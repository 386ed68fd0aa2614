/*
 * Reports a unit configuration upgrade under "unit_performance" with only the event type,
 * TimeMonitor's start time as the timestamp and its duration as the cost.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.utils.TimeMonitor

class UnitConfigUpgradeTrack(marker : Int = 0) : TimeMonitor(true), ITrackData{

    /**
     * eventType stays an empty string, and is sent that way, unless the caller sets it.
     */
    var eventType: String = ""
    companion object {
    }

    override fun getCategory(): String {
        return "unit_performance"
    }

    override fun getEventName(): String {
        return "unit_config_upgrade"
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("event_type", eventType)
            put("timestamp", startTime.toString())
            put("cost", duration.toString())
        }
    }

}
