/*
 * Parcelable charging settings; by default it is disabled with policy 0, while both availability
 * flags start true.
 */
package com.oplus.rensalia.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Charging(
    var enable: Boolean = false,
    var noChargingAvail: Boolean = true,
    var chargingAvail: Boolean = true,
    var policy: Int = 0,
) : Parcelable
