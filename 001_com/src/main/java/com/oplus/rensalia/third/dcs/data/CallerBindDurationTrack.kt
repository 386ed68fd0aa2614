/*
 * Times a caller's binding via TimeMonitor and reports the start time, duration and caller package
 * as caller_bind_duration under ai_platform.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.utils.TimeMonitor
import java.util.HashMap

class CallerBindDurationTrack(
    val callPackageName: String = ""
) : ITrackData, TimeMonitor(true) {
    companion object {}

    override fun isReportable(): Boolean {
        // Any positive duration reports, and bind_dur sends it as is, without converting it to
        // minutes.
        return duration > 0L
    }

    override fun getCategory(): String {
        return "ai_platform"
    }

    override fun getEventName(): String {
        return "caller_bind_duration"
    }

    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["start_ts"] = startTime.toString()
        params["bind_dur"] = duration.toString()
        params["call_pkg"] = callPackageName
        return params
    }
}
