/*
 * Describes a model unit from assets. init fixes the type to model and turns off automatic
 * download and uninstall. The build helpers copy those two flags after the base fields, into
 * another AssetModelConfig for clone or into a ModelConfig for toModelConfig.
 */
package com.oplus.rensalia.configuration.data.assets

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.local.ModelConfig

@Keep
open class AssetModelConfig : AssetUnitConfig() {
    init {
        unitType = UnitType.MODEL.value

        // These are only defaults. The build helpers copy the current values, so later changes
        // carry over.
        autoDownload = false
        autoUninstall = false
    }

    override fun clone(): AssetModelConfig {
        val clone = AssetModelConfig()
        buildAssetModel(clone)
        return clone
    }

    fun buildAssetModel(config: AssetModelConfig) {
        buildAsset(config)
        config.autoUninstall = autoUninstall
        config.autoDownload = autoDownload
    }

    fun buildModel(config: ModelConfig) {
        buildUnit(config)
        config.autoUninstall = autoUninstall
        config.autoDownload = autoDownload
    }

    fun toModelConfig(): ModelConfig {
        return ModelConfig()
            .apply {
                buildModel(this)
            }
    }
}
