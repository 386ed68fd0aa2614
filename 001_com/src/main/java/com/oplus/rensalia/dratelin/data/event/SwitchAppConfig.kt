/*
 * Pairs a version number, zero by default, with an optional list of per-package app entries.
 */
package com.oplus.rensalia.dratelin.data.event

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SwitchAppConfig(
    @SerializedName("version")
    val version: Long = 0,
    @SerializedName("appList")
    val appList: ArrayList<SwitchApp>? = null
)
