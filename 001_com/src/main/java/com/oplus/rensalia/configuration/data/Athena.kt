/*
 * Parcelable settings holder whose fields all default to off, zero or empty, and stay mutable.
 */
package com.oplus.rensalia.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Athena(
    var enable: Boolean = false,
    var target: Float = 0f,
    var scene: String = "",
    var reason: String = "",
) : Parcelable
