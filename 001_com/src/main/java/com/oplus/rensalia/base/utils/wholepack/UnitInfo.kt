/*
 * Immutable unit descriptor of type, id and version, kept from shrinking.
 */
package com.oplus.rensalia.base.utils.wholepack

import androidx.annotation.Keep

@Keep
data class UnitInfo(
    val type: String,
    val id: String,
    val version: Int
)
