/*
 * Describes an eraser unit from assets: the base asset unit config plus a host name. clone copies
 * it into a new AssetEraserConfig, and toEraserConfig copies the base unit fields and hostName
 * into a CloudEraserConfig.
 */
package com.oplus.rensalia.configuration.data.assets

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.local.CloudEraserConfig

@Keep
class AssetEraserConfig : AssetUnitConfig() {
    /**
     * Empty unless set, and copied unchanged by both build helpers.
     */
    var hostName: String = ""

    override fun clone(): AssetEraserConfig {
        val clone = AssetEraserConfig()
        buildAssetEraser(clone)
        return clone
    }

    fun buildAssetEraser(config: AssetEraserConfig) {
        buildAsset(config)
        config.hostName = hostName
    }

    fun buildEraser(config: CloudEraserConfig) {
        buildUnit(config)
        config.hostName = hostName
    }

    fun toEraserConfig(): CloudEraserConfig {
        return CloudEraserConfig()
            .apply {
                buildEraser(this)
            }
    }
}
