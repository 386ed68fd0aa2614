/*
 * Parcelable CPU setting holding an enable flag, a high-load availability flag and an integer
 * policy.
 */
package com.oplus.rensalia.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Cpu(
    var enable: Boolean = false,
    var highLoadAvail: Boolean = true,
    var policy: Int = 0
) : Parcelable
