/*
 * Parcelable screen settings: disabled by default, yet screen-on and screen-off availability both
 * default to true.
 */
package com.oplus.rensalia.configuration.data

import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Keep
@Parcelize
data class Screen(
        var enable: Boolean = false,
        var screenOnAvail: Boolean = true,
        var screenOffAvail: Boolean = true,
        var policy: Int = 0
) : Parcelable
