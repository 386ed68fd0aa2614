/*
 * Parcelable network settings; both flags default to true and policy defaults to 0.
 */
package com.oplus.rensalia.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Internet(
    var access: Boolean = true,
    var necessary: Boolean = true,
    var policy: Int = 0
) : Parcelable
