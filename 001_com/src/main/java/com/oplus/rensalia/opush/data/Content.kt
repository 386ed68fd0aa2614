/*
 * Fields of the content object inside an OPush information message, filled by Gson by field name;
 * Keep preserves those names from shrinking.
 */
package com.oplus.rensalia.opush.data

import androidx.annotation.Keep

@Keep
data class Content(
    val beginTime: Long,
    val business: String,
    val configurationChecks: Int,
    val console: Int,
    val endTime: Long,
    val force: Int,
    val imei: String,
    val keyWords: String,
    val level: Int,
    val maxLogInCache: Int,
    val maxLogSize: Int,
    val nearxTraceSimpleRate: Int,
    val openId: String,
    val registrationId: String,
    val traceId: Int,
    val tracePkg: String
)
