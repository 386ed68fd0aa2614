/*
 * Gson-mapped sampling settings for running duration; missing keys fall back to enabled, rate
 * 1000, mode 0.
 */
package app.unit.config

import com.google.gson.annotations.SerializedName

data class UnitRunningDurationConfig(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("sample_rate") val sampleRate: Int = 1000,
    @SerializedName("sample_mode") val sampleMode: Int = 0
)
