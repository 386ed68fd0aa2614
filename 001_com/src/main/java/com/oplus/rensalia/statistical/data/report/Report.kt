/*
 * Contract for every report: two log texts and a JSON payload, all sharing one Gson.
 */
package com.oplus.rensalia.statistical.data.report

import com.google.gson.Gson

interface Report {

    val logInfo: String

    val failureLogInfo: String

    fun toReportJsonData(): String

    companion object {
        val gson = Gson()
    }

}
