/*
 * Parcelable game setting holding an enable flag and an integer policy.
 */
package com.oplus.rensalia.configuration.data

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Game(var enable: Boolean = false, var policy: Int = 0) : Parcelable {
}
