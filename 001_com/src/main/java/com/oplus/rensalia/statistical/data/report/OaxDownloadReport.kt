/*
 * Carries one download event as plain properties. It gets its serialization from the OaxReport
 * default, so the JSON keys are the property names as written.
 */
package com.oplus.rensalia.statistical.data.report

import androidx.annotation.Keep

/**
 * The ID defaults are built from constructor values: oaxID 7, oaxVersion 3 and publishVersion 12
 * give the requestID 7_3_12. Serialization rebuilds both IDs anyway.
 */
@Deprecated("上报方法已废弃，后续如果要用要实现对应的上报方法")
@Keep
class OaxDownloadReport(
    override val oaxID: Int,
    val oaxType: String,
    override val oaxVersion: Long,
    override val publishVersion: Long,
    val timestamp: Long,
    val cost: Long,
    val breakpoint: Boolean,
    val downloadSize: Long,
    val fullSize: Long,
    val silence: Int,
    val internet: Int,
    var code: Int,
    override val caller: String,
    val callerVersion: String,
    var sdkVersion: String,
    val eventID: String,
    val region: String,
    var customStr: String,
    override var appVersion: String,
    val disabled: Int = 1,
    override var traceID: String = (caller + oaxID + System.currentTimeMillis()),
    override var requestID: String = oaxID.toString() + "_" + oaxVersion + "_" + publishVersion
) : OaxReport {
    override val failureLogInfo: String
        get() = logInfo
}
