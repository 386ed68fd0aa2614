/*
 * Parcelable temperature settings, disabled by default, with both limits defaulting to 60 and
 * policy to 0.
 */
package com.oplus.rensalia.configuration.data

import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Keep
@Parcelize
data class Temperature(
        var enable: Boolean = false,
        var maxValue: Float = 60f,
        var maxChargeValue: Float = 60f,
        var policy: Int = 0
) : Parcelable
