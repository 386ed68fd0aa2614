/*
 * Measures how long a unit ran, under "ai_platform", and records the packages that called it in
 * callPackages. getParams reports the run with those callers joined into one string.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.utils.TimeMonitor

class UnitRunningDurationTrack(
    val unitName: String = "",
    val unitId: Long = 0,
    val unitVersion: String = ""
) : TimeMonitor(true), ITrackData {
    val callPackages = ArrayList<String>()

    companion object {
    }

    override fun getCategory(): String {
        return "ai_platform"
    }

    override fun getEventName(): String {
        return "unit_running_duration"
    }

    override fun isReportable(): Boolean {
        // A zero or negative duration suppresses the event.
        return duration > 0
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("start_ts", startTime.toString())
            put("run_dur", duration.toString())
            put("unit_id", unitId.toString())
            put("unit_name", unitName)
            put("unit_ver", unitVersion)
            val callers = ArrayList<String>()
            // Blank names are skipped while order and duplicates are kept, so ["a", " ", "b", "a"]
            // becomes "a,b,a"; an empty list gives "".
            callPackages.forEach {
                if (it.isNotBlank()) {
                    callers.add(it)
                }
            }
            put("call_pkgs", callers.joinToString(","))
        }
    }
}
