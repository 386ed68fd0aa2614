/*
 * Describes an AI boost download outcome as a unit_file_download event in the ai_download
 * category, flattening version, SoC, timestamp and code into string parameters.
 */
package com.oplus.rensalia.third.dcs.data

import java.util.HashMap

internal data class AiBoostTrack(
    val eventTime: Long = 0L,
    val code: Int = 0,
    val aiboostVersion: String = "",
    val soc: String = ""
) : ITrackData {
    private companion object {}

    /**
     * The default eventTime of 0 keeps an unset record from being reported.
     */
    override fun isReportable(): Boolean {
        return eventTime > 0L
    }

    override fun getEventName(): String {
        return "unit_file_download"
    }

    override fun getCategory(): String {
        return "ai_download"
    }

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["aiboost_version"] = aiboostVersion
        params["tag"] = "aiboost"
        params["soc"] = soc
        params["timestamp"] = eventTime.toString()
        params["code"] = code.toString()
        return params
    }
}
