/*
 * Describes one unit file download for the "ai_download" category, and every value is fixed by the
 * constructor. getParams adds region details from Utils and two time values computed at the moment
 * of the call. isReportable lets every such event through.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.base.utils.TimeMonitor

class UnitFileDownloadTrack(
    val scene: String,
    val unitId: Int,
    val unitVersion: Long,
    val code: Int,
    val breakpoint: Boolean,
    val fullSize: Long,
    val downloadSize: Long,
    val silence: Boolean,
    val internet: Boolean,
    val caller: String,
    val callerVersion: String,
    val requestEventId: String,
    val background: Boolean,
    val sdkName: String,
    val taskType: String,
    val taskPriority: String
) : TimeMonitor(true), ITrackData {

    companion object {
    }

    override fun getCategory(): String {
        return "ai_download"
    }

    override fun getEventName(): String {
        return "unit_file_download"
    }

    /**
     * Every outcome is reported: a code of 0, a finished download, as well as the others.
     */
    override fun isReportable(): Boolean {
        return true
    }

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["scene"] = scene
        params["unit_id"] = unitId.toString()
        params["unit_version"] = unitVersion.toString()
        // timestamp is the clock at getParams time, not the start time, so it marks when the
        // parameters were built.
        params["timestamp"] = System.currentTimeMillis().toString()
        params["region"] = Utils.getCachedRegion()
        params["region_apk"] = Utils.getRegionApk()
        params["region_mark"] = Utils.getRegionMark()

        params["code"] = code.toString()
        params["full_size"] = fullSize.toString()
        params["download_size"] = downloadSize.toString()
        params["breakpoint"] = if (breakpoint) "1" else "0"
        params["silence"] = if (silence) "1" else "0"
        params["internet"] = if (internet) "1" else "0"
        params["caller"] = caller
        params["event_id"] = requestEventId
        params["background"] = if (background) "1" else "0"
        params["caller_version"] = callerVersion
        params["sdk_name"] = sdkName
        // cost is the current clock minus TimeMonitor's start time, computed here rather than read
        // from duration. For example, a start time of 1000 and a clock of 4500 give "3500", and
        // each later call gives a larger value.
        params["cost"] = (System.currentTimeMillis() - startTime).toString()
        params["task_type"] = taskType
        params["pri"] = taskPriority
        return params
    }
}
