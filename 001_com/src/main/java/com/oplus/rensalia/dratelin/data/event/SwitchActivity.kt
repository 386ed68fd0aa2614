/*
 * Holds an activity name plus optional tags, bound to the JSON keys given by SerializedName.
 */
package com.oplus.rensalia.dratelin.data.event

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SwitchActivity(
    @SerializedName("activityName")
    val activityName: String,
    @SerializedName("tags")
    val tags: ArrayList<String>? = null
)
