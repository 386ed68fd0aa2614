/*
 * Remote detector configuration that marks itself as a detector unit and carries lists of required
 * and optional engine ids. It clones itself, or converts into a local DetectorConfig, by calling
 * the parent build for shared fields and then copying both lists. Child queries add the engines
 * after whatever the parent reports.
 */
package com.oplus.rensalia.configuration.data.remote

import androidx.annotation.Keep
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.base.DependConfig
import com.oplus.rensalia.configuration.data.local.DetectorConfig

@Keep
open class RemoteDetectorConfig : RemoteUnitConfig() {

    init {
        unitType = UnitType.DETECTOR.value
    }

    /**
     * Null means no engines. The build methods assign these lists by reference, so a copy holds
     * the same list objects as its source.
     */
    var engines: List<Int>? = null
    var optEngines: List<Int>? = null

    override fun clone(): RemoteDetectorConfig {
        val config = RemoteDetectorConfig()
        buildRemoteDetector(config)
        return config
    }

    fun toDetectorConfig(): DetectorConfig {
        val config = DetectorConfig()
        buildDetector(config)
        return config
    }

    /**
     * The order is parent children, then engines, then optEngines, and duplicates are kept:
     * engines [1] and optEngines [1] give 1 twice.
     */
    override fun getChildren(): List<Int> {
        val children = ArrayList<Int>()
        children.addAll(super.getChildren())

        engines?.let {
            children.addAll(it)
        }

        optEngines?.let {
            children.addAll(it)
        }
        return children
    }

    override fun getChildrenDetail(): List<DependConfig> {
        val children = ArrayList<DependConfig>()
        children.addAll(super.getChildrenDetail())
        engines?.let {
            // Required engines get true here; optional engines get false below, so the flag tells
            // consumers which dependencies are mandatory.
            val engineChildren = it.map { DependConfig(it, true) }
            children.addAll(engineChildren)
        }
        optEngines?.let {
            val engineChildren = it.map { DependConfig(it, false) }
            children.addAll(engineChildren)
        }
        return children
    }

    fun buildRemoteDetector(config: RemoteDetectorConfig) {
        super.buildRemote(config)
        config.engines = engines
        config.optEngines = optEngines
    }

    /**
     * The parent fills the shared unit fields first, and then only the engine lists are added on
     * top.
     */
    fun buildDetector(config: DetectorConfig) {
        super.buildUnit(config)
        config.engines = engines
        config.optEngines = optEngines
    }

    override fun toString(): String {
        return "${super.toString().dropLast(1)}, engines=$engines, optEngines=$optEngines)"
    }
}
