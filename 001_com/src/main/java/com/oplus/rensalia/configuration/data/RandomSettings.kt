/*
 * holds random settings with defaults: weightRandom off, a time preference range from 1 to 9 and a
 * weight of 0.7; toString prints all four values.
 */
package com.oplus.rensalia.configuration.data

import androidx.annotation.Keep

@Keep
data class RandomSettings(
    var weightRandom: Boolean = false,
    var randomTimePrefStart: Float = 1f,
    var randomTimePrefEnd: Float = 9f,
    var randomWeight: Float = 0.7f
) {
    override fun toString(): String {
        return "RandomSettings(weightRandom=$weightRandom, randomTimePrefStart=$randomTimePrefStart, randomTimePrefEnd=$randomTimePrefEnd, randomWeight=$randomWeight)"
    }
}
