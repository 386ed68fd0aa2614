/*
 * Holds a unit's support limits; every field has an empty, zero or false default, so any subset
 * can be given.
 */
package com.oplus.rensalia.configuration.data

data class UnitUseInIsSupportConfig(
    val whiteRegions: String = "",
    val whiteModels: String = "",
    val minRam: Int = 0,
    val minColorApi: Int = 0,
    val minAndroidApi: Int = 0,
    val minApi: Int = 0,
    val otaRange: String = "",
    val disabled: Boolean = false
)
