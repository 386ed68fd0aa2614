/*
 * Gson-mapped sampling settings for upgrades; missing keys fall back to enabled, rate 5000, mode
 * 0.
 */
package app.unit.config

import com.google.gson.annotations.SerializedName

data class UnitConfigUpgradeConfig(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("sample_rate") val sampleRate: Int = 5000,
    @SerializedName("sample_mode") val sampleMode: Int = 0
)
