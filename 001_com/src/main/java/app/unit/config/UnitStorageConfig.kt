/*
 * Gson-mapped sampling settings for storage; missing keys default to enabled, rate 100, and mode
 * 1, unlike the other unit configs.
 */
package app.unit.config

import com.google.gson.annotations.SerializedName

data class UnitStorageConfig(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("sample_rate") val sampleRate: Int = 100,
    @SerializedName("sample_mode") val sampleMode: Int = 1
)
