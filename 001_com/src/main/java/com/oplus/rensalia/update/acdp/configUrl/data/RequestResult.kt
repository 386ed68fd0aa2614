/*
 * Records one request's okhttp Response, which may be null, with its start and end times, retry
 * count and exceptions.
 */
package com.oplus.rensalia.update.acdp.configUrl.data

import okhttp3.Response

data class RequestResult(
    val response: Response?,
    val startTime: Long,
    val endTime: Long,
    val retryCount: Int = 0,
    val exceptions: List<Exception> = emptyList()
)
