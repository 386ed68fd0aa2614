/*
 * Builds a memory quality event whose parameters hold just an index tag and one JSON string. The
 * memory entries, event time, level and the app and framework versions are all nested inside that
 * JSON. It is always reportable.
 */
package track.quality

import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.third.dcs.data.ITrackData

class MemoryTrackData(
    private val memoryList: List<Pair<String, Long>>,
    private val eventLevel: Int
): ITrackData {
    private val frameworkVersion = "3.0.50"

    override fun getEventName(): String {
        return "ai_sys_quality"
    }

    override fun getCategory(): String  =  "quality_index"

    override fun isReportable(): Boolean = true

    override fun getParams(): Map<String, String> {
        val aiSysIds = mapOf<String, Any>(
            "rensalia_app_version" to AppStatusOwner.getVersionCode(),
            "rensalia_framework_version" to frameworkVersion,
        ).toJson()
        // event_time is read each time getParams runs, not at construction, and orEmpty turns a
        // null JSON result into an empty string.
        val qualityData = mapOf(
            "memory_list" to memoryList.toJson(),
            "event_time" to System.currentTimeMillis().toString(),
            "event_level" to eventLevel.toString(),
            "ai_system_ids" to aiSysIds
        ).toJson().orEmpty()
        return mapOf(
            "index_tag" to "ai_system_runtime_memory",
            "index_data" to qualityData
        )
    }
}
