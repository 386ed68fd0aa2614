/*
 * Reports framework initialization cost per calling package as fw_init under unit_performance,
 * alongside the host's version code from AppStatusOwner.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.AppStatusOwner
import java.util.HashMap

// 统计框架初始化耗时
internal data class FwInitTrack(
    val sdkVersion: String = "unknown",
    val callPkg : String = "unknown",
    val eventTime: Long = 0L,
    val costTime : Long = 0L,
    val code : Int = 0,
    val errorMsg : String = "",
) : ITrackData {
    private companion object {}

    /**
     * Any non-negative cost reports, including the default 0; a negative cost suppresses the
     * record.
     */
    override fun isReportable(): Boolean = costTime >= 0L

    override fun getEventName(): String {
        return "fw_init"
    }

    override fun getCategory(): String {
        return "unit_performance"
    }

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["sdk_ver"] = sdkVersion
        params["core_ver"] = AppStatusOwner.getVersionCode().toString()
        params["dt"] = eventTime.toString()
        params["ver"] = 1.toString()
        params["call_pkg"] = callPkg
        params["dur"] = costTime.toString()
        params["code"] = code.toString()
        // msg is added only for a non-empty errorMsg, so a record without one sends exactly seven
        // keys.
        if (errorMsg.isNotEmpty()) {
            params["msg"] = errorMsg
        }
        return params
    }
}
