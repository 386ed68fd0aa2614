/*
 * Exact names the strategies report, and the strings getStrategyByName compares against.
 */
package com.oplus.rensalia.configuration.data.assets

@Suppress("ConstPropertyName")
object AssetLoadStrategyName {
    const val NAME_APK_ASSETS = "APK Assets"
    const val NAME_OS_LEGACY = "OS Legacy"
    const val NAME_OS_OAP2 = "OS OAP 2.0"
    const val NAME_DATA_OAP2 = "Data OAP2"
}
