/*
 * Collects one unit check for the "unit_performance" category. The caller sets the public fields,
 * and getParams turns them into string parameters together with the core version and the start
 * time and duration inherited from TimeMonitor.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.TimeMonitor

class UnitCheckTrack : TimeMonitor(true), ITrackData{

    var sdkVersion: String = ""
    var callPackageName: String = ""
    var oapApi: String = ""
    var unitId: Long = 0
    var unitVersion: String = ""
    var code: Int = 0
    var method: String = ""
    /**
     * samplePercent is only passed through as the "sp" parameter; nothing in this class uses it to
     * drop events.
     */
    var samplePercent: Int = 0

    companion object {
    }

    override fun getCategory(): String {
        return "unit_performance"
    }

    override fun getEventName(): String {
        return "unit_check"
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("sdk_ver", sdkVersion)
            put("core_ver", AppStatusOwner.getVersionCode().toString())
            put("dt", startTime.toString())
            // The "ver" parameter is the constant 1 on every event, whatever the fields hold.
            put("ver", 1.toString())
            put("call_pkg", callPackageName)
            put("oap_api", oapApi)
            put("unit_id", unitId.toString())
            put("unit_ver", unitVersion)
            put("dur", duration.toString())
            put("code", code.toString())
            put("mt", method)
            put("sp", samplePercent.toString())
        }
    }

}
