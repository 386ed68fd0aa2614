/*
 * Unit config for the cloud eraser that adds a host name, read from and written to eraserKV under
 * the current region key. The host name rides along in clones, copies and the running config.
 */
package com.oplus.rensalia.configuration.data.local

import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.configuration.data.base.UnitConfig

@Keep
class CloudEraserConfig : UnitConfig() {

    var hostName: String = ""
    get() {
        var host = field
        if (host.isEmpty()) {
            host = eraserKV.getString(Utils.resolveRegion(), "") ?: ""
        }
        return host
    }
    set(value) {
        // Empty values are ignored, so neither the field nor the stored region entry can be
        // cleared through this setter.
        if (value.isNotEmpty()) {
            field = value
            eraserKV.putString(Utils.resolveRegion(), value)
        }
    }

    fun buildCloudEraserConfig(config: CloudEraserConfig) {
        this.build(config)
        // This reads through the getter and writes through the setter, so the target also stores a
        // non-empty host in eraserKV.
        config.hostName = this.hostName
    }

    fun copyEraser(config: CloudEraserConfig, shallow: Boolean = false) {
        this.copy(config, shallow)
        // The host is taken even on a shallow copy, but an empty source host leaves this
        // instance's host as it was.
        this.hostName = config.hostName
    }

    override fun toRunningConfig(): UnitRunningConfig {
        val runningConfig = super.toRunningConfig()
        runningConfig.hostName = hostName
        return runningConfig
    }

    override fun clone(): CloudEraserConfig {
        val config = CloudEraserConfig()
        this.buildCloudEraserConfig(config)
        return config
    }

}
