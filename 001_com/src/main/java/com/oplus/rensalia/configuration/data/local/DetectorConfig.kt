/*
 * Detector-type unit config that adds two lists of engine ids to UnitConfig: engines as strict
 * dependencies and optEngines as non-strict ones. These lists feed diffing against an older
 * config, the child and dependency lists, the related-unit list and the install config. clone and
 * copyDetector move them between instances. Subclasses reuse buildLocalDetector for their own
 * clone.
 */
package com.oplus.rensalia.configuration.data.local

import android.util.Log
import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.DetectorInstallConfig
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.base.DependConfig
import com.oplus.aiunit.configuration.data.base.UnitConfig

@Keep
open class DetectorConfig : UnitConfig() {

    companion object {
        private const val TAG = "DetectorConfig"

        const val ENGINE_FRAMEWORK_ID = 0x0bffffff

        const val ENGINE_OPENCC = 0x0d000001
        const val ENGINE_DEVICE = 0x0d000003
        const val ENGINE_AIBOOST = 0x0d000005
    }

    init {
        unitType = UnitType.DETECTOR.value
    }

    /**
     * Null means no engines; every reader below treats null the same as an empty list.
     */
    var engines: List<Int>?  = null
    var optEngines: List<Int>? = null

    fun buildLocalDetector(config: DetectorConfig) {
        this.build(config)
        // The list references are assigned, not copied, so the clone shares the same list objects.
        config.engines = this.engines
        config.optEngines = this.optEngines
    }

    fun copyDetector(config: DetectorConfig, shallow: Boolean = false) {
        this.copy(config, shallow)
        // A shallow copy stops after the base copy, keeping this instance's own engine lists.
        if (shallow) {
            return
        }
        this.engines = config.engines
        this.optEngines = config.optEngines
    }

    override fun diff(oldConfig: UnitConfig): Map<String, Pair<String, String>> {
        val diffResult = super.diff(oldConfig).toMutableMap()
        if (oldConfig is DetectorConfig) {
            // Lists are sorted and turned to strings, so order and null-versus-empty make no
            // difference. For example, [3, 1] against [1, 3] adds no "engines" entry.
            val formatOldEngines = (oldConfig.engines?.sorted()?.map { "$it" } ?: emptyList())
            val formatNewEngines = (engines?.sorted()?.map { "$it" } ?: emptyList())
            if (formatOldEngines != formatNewEngines) {
                diffResult["engines"] = Pair(formatOldEngines.toString(), formatNewEngines.toString())
            }
            val formatOldOptEngines = (oldConfig.optEngines?.sorted()?.map { "$it" } ?: emptyList())
            val formatNewOptEngines = (optEngines?.sorted()?.map { "$it" } ?: emptyList())
            if (formatOldOptEngines != formatNewOptEngines) {
                diffResult["optEngines"] = Pair(formatOldOptEngines.toString(), formatNewOptEngines.toString())
            }
        } else {
            // If the old config is another type, only the base diff is returned and the engine
            // lists are not compared.
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-$TAG", "heterogeneous config, $unitId $unitName, " +
                        "old config type: ${oldConfig.unitType}.")
            }
        }

        return diffResult.toMap()
    }

    override fun getChildren(): List<Int> {
        // The result is base children, then engines, then optEngines, with duplicates kept.
        val children = mutableListOf<Int>()
        children.addAll(super.getChildren())
        engines?.also { children.addAll(it) }
        optEngines?.also { children.addAll(it) }
        return children
    }

    override fun getChildrenDetail(): List<DependConfig> {
        val children = mutableListOf<DependConfig>()
        children.addAll(super.getChildrenDetail())
        // Required engines are marked strict and optional ones non-strict, matching the two lists'
        // roles.
        engines?.also { children.addAll(it.map { id ->
            DependConfig(id = id, strict = true)
        }) }
        optEngines?.also { children.addAll(it.map { id ->
            DependConfig(id = id, strict = false)
        }) }
        return children
    }

    override fun getRelateUnits(): List<Int> {
        // Only a config that is not the engine framework gets ENGINE_OPENCC and ENGINE_DEVICE
        // prepended. distinct keeps first occurrences, so a base list of [ENGINE_DEVICE, 7] yields
        // [ENGINE_OPENCC, ENGINE_DEVICE, 7].
        if (isEngineFramework()) {
            return super.getRelateUnits().distinct()
        } else {
            val list = arrayListOf<Int>(ENGINE_OPENCC, ENGINE_DEVICE)
            list.addAll(super.getRelateUnits())
            return list.distinct()
        }
    }

    override fun toInstallConfig(): IUnitInstallConfig {
        // Null engine lists become empty lists, and children is recomputed from getChildren, so it
        // includes both engine lists.
        return DetectorInstallConfig(
            publishVersion = publishVersion,
            unitId = unitId,
            unitName = unitName,
            unitType = unitType,
            unitVersion = unitVersion.toInt(),
            detectName = detectName,
            engines = engines ?: emptyList(),
            optEngines = optEngines ?: emptyList(),
            batchCheckInfo = batchCheckInfo,
            children = getChildren(),
            disabled = disabled,
            autoUninstall = autoUninstall
        )
    }

    override fun toString(): String {
        // dropLast(1) removes the base string's final character so the engine fields land inside
        // the same bracketed text.
        return "${super.toString().dropLast(1)}, " +
                "engines=$engines, " +
                "optEngines=$optEngines)"
    }

    override fun clone(): DetectorConfig {
        val config = DetectorConfig()
        this.buildLocalDetector(config)
        return config
    }

}
