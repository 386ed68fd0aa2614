/*
 * Describes one API call event with snake_case JSON keys. Before serializing, it packs version
 * details into aiSystemIDS as a nested JSON string. Its serialization relies on the OaxReport
 * default twice.
 */
package com.oplus.rensalia.statistical.data.report

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Deprecated("上报方法已废弃，后续如果要用要实现对应的上报方法")
@Keep
class OaxRunningReport(
    @SerializedName("oax_id")
    override val oaxID: Int,
    @SerializedName("oax_type")
    val oaxType: String,
    @SerializedName("oax_version")
    override val oaxVersion: Long,
    @SerializedName("publish_version")
    override val publishVersion: Long,
    @SerializedName("call_time")
    val callTime: Long,
    @SerializedName("calling_pkg")
    override val caller: String,
    @SerializedName("api_name")
    val apiName: String,
    @SerializedName("process")
    val process: String,
    @SerializedName("cost_time")
    val costTime: Long,
    @SerializedName("total_duration")
    val totalDuration: Long,
    @SerializedName("error_code")
    var code: Int,
    @SerializedName("interrupt_info")
    val interruptInfo: String,
    @SerializedName("ai_system_ids")
    var aiSystemIDS: String = "unknown",
    @SerializedName("custom_str")
    var customStr: String = "unknown",
    @SerializedName("apk_version")
    override var appVersion: String = "unknown",
    @SerializedName("trace_id")
    override var traceID: String = "unknown",
    @SerializedName("request_id")
    override var requestID: String = "unknown"
) : OaxReport {

    /**
     * This property is declared outside the constructor and has no SerializedName, so it is
     * written under its Kotlin name. It keeps "unknown" unless it is set after construction.
     */
    var sdkVersion: String = "unknown"
    override val failureLogInfo: String
        get() = logInfo

    override fun toReportJsonData(): String {
        // Lets the parent fill in appVersion before it is copied into aiSystemIDS.
        super<OaxReport>.toReportJsonData()
        // The map becomes a JSON string, so the outer payload carries it escaped inside
        // ai_system_ids rather than as a nested object.
        aiSystemIDS = Report.gson.toJson(
            mapOf(
                "rensalia_sdk_version" to sdkVersion,
                "rensalia_app_version" to appVersion,
                "rensalia_framework_version" to "3.0.50"
            )
        )
        // The second call rebuilds traceID with a fresh timestamp and returns JSON that includes
        // the new aiSystemIDS. The output of the first call is discarded.
        return super<OaxReport>.toReportJsonData()
    }
}
