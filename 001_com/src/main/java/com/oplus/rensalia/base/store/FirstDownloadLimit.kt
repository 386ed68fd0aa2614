/*
 * Kept data holder with first-download defaults: thermal limit 39 and retry period 30.
 */
package com.oplus.rensalia.base.store

import androidx.annotation.Keep

@Keep
data class FirstDownloadLimit(
    var thermalLimit: Float = 39f,
    var retryPeriod: Int = 30,
)
