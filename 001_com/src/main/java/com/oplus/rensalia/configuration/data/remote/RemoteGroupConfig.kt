/*
 * Holds a nullable list of remote unit configurations and prints it alongside the base fields.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.aiunit.configuration.data.base.UnitConfig

@Keep
open class RemoteGroupConfig : UnitConfig() {
    var unitList: List<RemoteUnitConfig>? = null

    override fun toString(): String {
        return "${super.toString().dropLast(1)}, unitList=$unitList)"
    }

    /**
     * Only the base UnitConfig fields reach the result; unitList is left behind.
     */
    fun toUnitConfig(): UnitConfig {
        val config = UnitConfig()
        super.build(config)
        return config
    }
}
