/*
 * Parcelable rule set, disabled by default, with isForegroundOap true and policy 1 unless
 * overridden.
 */
package com.oplus.rensalia.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class LlmOapMutexRules(
    var enable: Boolean = false,
    var isForegroundOap: Boolean = true,
    var policy: Int = 1
) : Parcelable
