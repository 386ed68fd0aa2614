/*
 * Model-type unit config that starts with automatic download and automatic uninstall switched off.
 * It carries those two flags through clone and copyModel.
 */
package com.oplus.rensalia.configuration.data.local

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.aiunit.configuration.data.base.UnitConfig

@Keep
open class ModelConfig : UnitConfig() {

    init {
        unitType = UnitType.MODEL.value
        // These defaults apply to every new instance, including the blank one made by clone, until
        // buildLocalModel overwrites them.
        autoDownload = false
        autoUninstall = false
    }

    fun buildLocalModel(config: ModelConfig) {
        this.build(config)
        config.autoUninstall = this.autoUninstall
        config.autoDownload = this.autoDownload
    }

    fun copyModel(config: ModelConfig, shallow: Boolean = false) {
        this.copy(config, shallow)
        // Unlike the detector copy, these flags are copied even when shallow is true.
        this.autoUninstall = config.autoUninstall
        this.autoDownload = config.autoDownload
    }

    override fun clone(): ModelConfig {
        val config = ModelConfig()
        this.buildLocalModel(config)
        return config
    }

}
