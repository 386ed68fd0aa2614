/*
 * Describes one package with optional per-activity entries and tags; either list may be null, so
 * check before iterating.
 */
package com.oplus.rensalia.dratelin.data.event

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SwitchApp(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("activities")
    val activities: ArrayList<SwitchActivity>? = null,
    @SerializedName("tags")
    val tags: ArrayList<String>? = null
)
