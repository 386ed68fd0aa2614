/*
 * Summarizes stored units for "ai_platform" from five counters and four detail maps filled by the
 * caller. The counters are sent as plain numbers and the maps as JSON strings.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.rensalia.base.utils.TimeMonitor

class UnitStorageTrack : TimeMonitor(true), ITrackData{

    var totalCount: Long = 0
    var downloadCount: Long = 0
    var preCount: Long = 0
    var unitCount: Long = 0
    var disableCount: Long = 0
    /**
     * linkedMapOf keeps insertion order when iterating over each detail map.
     */
    val downloadDetail = linkedMapOf<Long, Long>()
    val preDetail = linkedMapOf<Long, Long>()
    val unitDetail = linkedMapOf<Long, Long>()
    val disableDetail = linkedMapOf<Long, Long>()

    companion object {
    }

    override fun getCategory(): String {
        return "ai_platform"
    }

    override fun getEventName(): String {
        return "unit_storage"
    }

    override fun getParams(): Map<String, String> {
        return HashMap<String, String>().apply {
            // The counters are sent as given; nothing here checks them against the sizes or sums
            // of the detail maps.
            put("total", totalCount.toString())
            put("download", downloadCount.toString())
            put("pre", preCount.toString())
            put("unit", unitCount.toString())
            put("disable", disableCount.toString())
            // A null result from toJson becomes an empty string, so every detail key is always
            // present.
            put("download_detail", downloadDetail.toJson() ?: "")
            put("pre_detail", preDetail.toJson() ?: "")
            put("unit_detail", unitDetail.toJson() ?: "")
            put("disable_detail", disableDetail.toJson() ?: "")
        }
    }
}
