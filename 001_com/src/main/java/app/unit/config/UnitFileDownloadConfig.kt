/*
 * Gson-mapped sampling settings for file downloads; missing keys fall back to enabled, rate 1,
 * mode 0.
 */
package app.unit.config

import com.google.gson.annotations.SerializedName

data class UnitFileDownloadConfig(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("sample_rate") val sampleRate: Int = 1,
    @SerializedName("sample_mode") val sampleMode: Int = 0
)
