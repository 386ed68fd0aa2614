/*
 * Remote model configuration that starts with auto download and auto uninstall turned off. It
 * copies those two flags, after the parent build, into either a clone or a local ModelConfig.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.local.ModelConfig

@Keep
open class RemoteModelConfig : RemoteUnitConfig() {

    /**
     * These defaults apply to every new instance, so a fresh clone target also starts with both
     * flags false until the build copies the source values over them.
     */
    init {
        unitType = UnitType.MODEL.value
        autoDownload = false
        autoUninstall = false
    }

    override fun clone(): RemoteModelConfig {
        val config = RemoteModelConfig()
        buildRemoteModel(config)
        return config
    }

    fun buildRemoteModel(config: RemoteModelConfig) {
        super.buildRemote(config)
        config.autoUninstall = autoUninstall
        config.autoDownload = autoDownload
    }

    fun buildModel(config: ModelConfig) {
        super.buildUnit(config)
        config.autoUninstall = autoUninstall
        config.autoDownload = autoDownload
    }

    fun toModelConfig(): ModelConfig {
        val config = ModelConfig()
        buildModel(config)
        return config
    }
}
