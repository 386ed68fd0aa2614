/*
 * code falls back to 300429 when it is not given, while retryAfter has no default and must be
 * supplied.
 */
package com.oplus.rensalia.update.acdp.configUrl.data

import androidx.annotation.Keep

@Keep
data class RetryAfterData(
    val code: Int = 300429,
    val retryAfter: String
)
