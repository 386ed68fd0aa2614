/*
 * Parcelable battery settings with mutable fields; a default instance is disabled, with zero
 * thresholds and policy 0.
 */
package com.oplus.rensalia.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Battery(
    var enable: Boolean = false,
    var minValue: Float = 0f,
    var minChargeValue: Float = 0f,
    var policy: Int = 0,
) : Parcelable
