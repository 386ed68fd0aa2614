/*
 * Event record for automatic resource download results, sent as ai_sys_quality under quality_index
 * with the default reportability and parameters.
 */
package com.oplus.rensalia.third.dcs.data

// 自动下载资源的情况
internal data class AutoDownloadResultTrack(
    val result: Int,
    val downloadStartTime: Long,
    val interval: Long
) : ITrackData {
    private companion object {}

    override fun getEventName(): String {
        return "ai_sys_quality"
    }

    override fun getCategory(): String {
        return "quality_index"
    }
}
