/*
 * Holds the fields of one report and turns a chosen set of them into JSON through the shared
 * Report Gson. Both log texts show only the HTTP code and retry details.
 */
package com.oplus.rensalia.statistical.data.report

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class AcdpConfigReport(
    @SerializedName("http_code")
    var httpCode: Int? = null,
    @SerializedName("call_time")
    var callTime: Long = 0,
    @SerializedName("cost_time")
    var costTime: Long = 0,
    @SerializedName("biz_code")
    var bizCode: Int? = null,
    @SerializedName("push_type")
    var pushType: Int = 0,
    @SerializedName("env")
    var env: Int = 0,
    @SerializedName("priority")
    var priority: Int = 0,
    @SerializedName("brand")
    var brand: String = "",
    @SerializedName("custom_str")
    var custom: String? = null,
    @SerializedName("retry_count")
    var retryCount: Int = 0,
    @SerializedName("retry_exceptions")
    var retryExceptions: String? = null
) : Report {

    override val logInfo: String
        get() = "AdpConfigReport(httpCode=$httpCode, retryCount=$retryCount, retryExceptions=$retryExceptions)"

    /**
     * Failure logging reuses the same text, so a failed send adds no extra fields to the log.
     */
    override val failureLogInfo: String
        get() = logInfo

    /**
     * Builds a map whose keys repeat the serialized names, so the output does not depend on Gson
     * reflection over the class. With Gson's default settings, null entries such as a missing
     * httpCode or bizCode are dropped from the JSON.
     */
    override fun toReportJsonData(): String = Report.gson.toJson(
        mapOf(
            "call_time" to callTime,
            "cost_time" to costTime,
            "http_code" to httpCode,
            "biz_code" to bizCode,
            "push_type" to pushType,
            "priority" to priority,
            "env" to env,
            "brand" to brand,
            "retry_count" to retryCount,
            "retry_exceptions" to retryExceptions
        )
    )
}
