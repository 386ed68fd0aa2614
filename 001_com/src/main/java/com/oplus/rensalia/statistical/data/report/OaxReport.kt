/*
 * Shared base for Oax reports. By default, serializing first refreshes the version and ID fields
 * on the object itself, then writes the whole object reflectively with the shared Gson.
 */
package com.oplus.rensalia.statistical.data.report

import com.oplus.rensalia.base.AppStatusOwner

interface OaxReport : Report {
    val oaxID: Int
    val oaxVersion: Long
    val publishVersion: Long
    val caller: String
    var appVersion: String
    var traceID: String
    var requestID: String

    override val logInfo: String
        get() = "${OaxReport::class.java.simpleName}(oaxID = $oaxID, requestID = $requestID)"

    override val failureLogInfo: String
        get() = logInfo

    /**
     * Each call overwrites these three vars, so traceID gets a new timestamp every time and
     * implementers must keep them mutable.
     */
    override fun toReportJsonData(): String {
        appVersion = AppStatusOwner.getVersionCode().toString()
        requestID = "${oaxID}_${oaxVersion}_${publishVersion}"
        traceID = "${caller}${oaxID}${System.currentTimeMillis()}"
        return Report.gson.toJson(this)
    }

    companion object

}
