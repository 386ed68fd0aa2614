/*
 * Reports one inference flow under "unit_performance". The caller fills the public fields, and
 * getParams sends them with TimeMonitor's start time as "dt" and its duration as "dur".
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.utils.TimeMonitor

class UnitInferFlowTrack : TimeMonitor(true), ITrackData{

    var callPackageName: String = ""
    var apiName: String = ""
    var code: Int = 0
    var sdkVersion: String = ""
    var unitId: Long = 0
    var unitVersion: String = ""
    /**
     * returnPoint is sent under the key "rp" as a plain integer, 0 unless assigned.
     */
    var returnPoint: Int = 0
    companion object {
    }

    override fun getCategory(): String {
        return "unit_performance"
    }

    override fun getEventName(): String {
        return "unit_infer_flow"
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("call_pkg", callPackageName)
            put("api_name", apiName)
            put("code", code.toString())
            put("sdk_ver", sdkVersion)
            put("unit_id", unitId.toString())
            put("unit_ver", unitVersion)
            put("rp", returnPoint.toString())
            put("dt", startTime.toString())
            put("dur", duration.toString())
        }
    }

}
