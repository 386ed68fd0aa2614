/*
 * Bundles optional settings for each resource area into one Parcelable record that @Parcelize
 * serializes; every section defaults to null, so sections that are never set stay null.
 */
package com.oplus.rensalia.configuration.data

import androidx.annotation.Keep
import com.oplus.aiunit.configuration.data.OverloadApp
import com.oplus.aiunit.configuration.data.Power
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Keep
@Parcelize
data class RunningInfo(
    var internet: Internet? = null,
    var power: Power? = null,
    var memory: Memory? = null,
    var battery: Battery? = null,
    var temperature: Temperature? = null,
    var game: Game? = null,
    var overloadApp: OverloadApp? = null,
    var screen: Screen? = null,
    var charging: Charging? = null,
    var cpu: Cpu? = null,
    var llmOapMutexRules: LlmOapMutexRules? = null
) : Parcelable
