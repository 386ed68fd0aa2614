/*
 * Pairs a top-level code with a RetryAfterData; @Keep stops code shrinking from renaming or
 * removing these fields.
 */
package com.oplus.rensalia.update.acdp.configUrl.data

import androidx.annotation.Keep

@Keep
data class ResponseRetryAfter(
    val code: Int,
    val data: RetryAfterData,
)
