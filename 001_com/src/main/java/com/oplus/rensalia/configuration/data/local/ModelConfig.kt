package com.oplus.rensalia.configuration.data.local

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.aiunit.configuration.data.base.UnitConfig

@Keep
open class ModelConfig : UnitConfig() {

    /**
     * New models default to no automatic download and no automatic uninstall.
     */
    init {
        setUnitType(UnitType.MODEL.value)
        setAutoDownload(false)
        setAutoUninstall(false)
    }

    fun buildLocalModel(config: ModelConfig) {
        this.build(config)
        config.setAutoUninstall(this.getAutoUninstall())
        config.setAutoDownload(this.getAutoDownload())
    }

    /**
     * Unlike copyDetector, both flags are copied even when shallow is set.
     */
    fun copyModel(config: ModelConfig, shallow: Boolean = false) {
        this.copy(config, shallow)
        this.setAutoUninstall(config.getAutoUninstall())
        this.setAutoDownload(config.getAutoDownload())
    }

    override fun clone(): ModelConfig {
        val config = ModelConfig()
        this.buildLocalModel(config)
        return config
    }

}
