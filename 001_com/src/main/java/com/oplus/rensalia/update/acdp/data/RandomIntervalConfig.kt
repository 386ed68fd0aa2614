package com.oplus.rensalia.update.acdp.data

import androidx.annotation.Keep
import kotlin.random.Random

/**
 * Defaults give 10,800,000 to 11,399,999 ms. A randomTimeMinute of zero makes construction throw.
 */
@Keep
data class RandomIntervalConfig(
    // 默认3h
    var baseTimeHour: Int = 3,
    // 默认10min
    var randomTimeMinute: Int = 10
) {
    // Fixed once at construction from the initial hour and minute values
    val randomInterval: Long = baseTimeHour * 3600000L + Random.nextLong(randomTimeMinute * 60000L)
}
