/*
 * Builds the four strategies once, on first access, and lets callers list all of them or find one
 * by name.
 */
package com.oplus.rensalia.configuration.data.assets

object AssetLoadStrategyFactory {
    private val cachedStrategies: List<AssetLoadStrategy> by lazy {
        listOf(
            ApkAssetsLoadStrategy(),
            OsLegacyLoadStrategy(),
            OsOap2LoadStrategy(),
            DataOap2LoadStrategy()
        )
    }

    val allStrategies: List<AssetLoadStrategy>
        get() = cachedStrategies

    fun getStrategyByName(name: String): AssetLoadStrategy? {
        // Returns the first strategy whose name matches exactly, or null if none does.
        return cachedStrategies.find { it.name == name }
    }
}
