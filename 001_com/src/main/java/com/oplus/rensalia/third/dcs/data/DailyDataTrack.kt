/*
 * Daily statistics snapshot sent as daily_data under quality_index, with the four constructor
 * strings passed through unchanged as parameters under the same keys, startUp keeping its camel
 * case.
 */
package com.oplus.rensalia.third.dcs.data

import java.util.HashMap

// 每日数据统计
internal class DailyDataTrack(
    val config: String,
    val unit: String,
    val process: String,
    val startUp: String
) : ITrackData {
    companion object {}

    override fun getEventName(): String {
        return "daily_data"
    }

    override fun getCategory(): String {
        return "quality_index"
    }

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["config"] = config
        params["unit"] = unit
        params["process"] = process
        params["startUp"] = startUp
        return params
    }
}
