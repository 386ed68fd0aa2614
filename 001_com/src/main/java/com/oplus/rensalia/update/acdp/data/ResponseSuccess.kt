/*
 * Wraps a response: code defaults to 0, while message and data are required.
 */
package com.oplus.rensalia.update.acdp.data

import androidx.annotation.Keep

@Keep
data class ResponseSuccess(
    val code: Int = 0,
    val message: String,
    val data: Data
)
