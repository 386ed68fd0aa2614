/*
 * Remote eraser configuration that adds a host name to the shared remote fields. It can clone
 * itself or produce a local CloudEraserConfig, and each path copies the host name after the parent
 * build.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.local.CloudEraserConfig

@Keep
class RemoteEraserConfig : RemoteUnitConfig() {

    var hostName = ""

    override fun clone(): RemoteEraserConfig {
        val config = RemoteEraserConfig()
        buildRemoteEraser(config)
        return config
    }

    fun toEraserConfig(): CloudEraserConfig {
        val config = CloudEraserConfig()
        buildEraser(config)
        return config
    }

    /**
     * The parent build runs first, so the host name lands on a config that already holds the
     * shared fields.
     */
    fun buildRemoteEraser(config: RemoteEraserConfig) {
        super.buildRemote(config)
        config.hostName = hostName
    }

    fun buildEraser(config: CloudEraserConfig) {
        super.buildUnit(config)
        config.hostName = hostName
    }
}
