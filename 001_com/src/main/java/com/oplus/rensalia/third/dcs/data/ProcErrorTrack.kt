/*
 * Records a process error under the "ai_platform" category. Callers fill the mutable fields after
 * construction, and getParams copies them into short keys along with the core version and the
 * start time inherited from TimeMonitor.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.TimeMonitor

class ProcErrorTrack : TimeMonitor(true), ITrackData {

    var procName: String = ""

    var unitIdList: String = ""

    var unitId: Long = 0

    var code: Int = 0

    var errorMsg: String = ""

    companion object {
    }

    override fun getCategory(): String {
        return "ai_platform"
    }

    override fun getEventName(): String {
        return "proc_error"
    }

    override fun getParams(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put("pn", procName)
            put("uil", unitIdList)
            put("ui", unitId.toString())
            put("c", code.toString())
            put("em", errorMsg)
            // The core version is looked up when getParams runs, not when the track is created.
            put("core_ver", AppStatusOwner.getVersionCode().toString())
            put("dt", startTime.toString())
        }
    }
}
