package com.oplus.rensalia.configuration.data.base

import com.google.gson.annotations.SerializedName

/**
 * 遗留id清单
 */
data class LegacyIdMapConfig(
    @SerializedName("version")
    val version: Int,

@SerializedName("legacyIdMap")
val legacyIdMap: Map<String,Set<String>>?
)
