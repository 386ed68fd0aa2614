/*
 * Reports how long the app ran and which callers used it, taking start time and duration from
 * TimeMonitor unless the override fields are set.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.utils.TimeMonitor
import java.util.ArrayList
import java.util.HashMap

class AppRunningDurationTrack : ITrackData, TimeMonitor(true) {
    companion object

    var startTimeOverride: Long? = null
    var durationOverride: Long? = null
    var callerPkgsJoined: String? = null
    val callerPkgList: ArrayList<String> = ArrayList()

    override fun isReportable(): Boolean {
        // Both sources count whole minutes, so 59,999 gives 0; a short override does not hide a
        // measured duration of 60,000 or more.
        val minutes = durationOverride?.let { (it / 60_000L).toInt() } ?: 0
        return minutes > 0 || (duration / 60_000L).toInt() > 0
    }

    override fun getEventName(): String = "app_running_duration"

    override fun getCategory(): String = "ai_platform"

    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        val startTs = startTimeOverride ?: startTime
        val durMin = (durationOverride?.let { it / 60_000L } ?: (duration / 60_000L)).toInt()

        val joined = callerPkgsJoined
        // A non-null callerPkgsJoined replaces the list outright, even when it is empty.
        val callerPkgsStr = joined ?: callerPkgList
            .filter { it.isNotBlank() }
            .joinToString(",")
        // Uses the first comma segment; if it is blank, as with ",a", it falls back to the first
        // list entry, or to empty.
        val firstCallerPkg = callerPkgsStr.split(",").firstOrNull().orEmpty().ifBlank {
            callerPkgList.firstOrNull().orEmpty().takeIf { it.isNotBlank() }.orEmpty()
        }
        params["start_ts"] = startTs.toString()
        params["dur_min"] = durMin.toString()
        params["first_caller_pkg"] = firstCallerPkg
        params["caller_pkgs"] = callerPkgsStr

        return params
    }

}
