/*
 * Describes a detector unit from assets: the base asset unit config plus lists of required and
 * optional engine ids, with the unit type fixed to detector. The engine lists are folded into the
 * child and dependency views the base class exposes. clone and toDetectorConfig share copy helpers
 * that run the base copy first and then assign the two lists. String and dump output extend the
 * parent's output with the same lists.
 */
package com.oplus.rensalia.configuration.data.assets

import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.base.DependConfig
import com.oplus.rensalia.configuration.data.local.DetectorConfig
import dump.registry.DumpTag
import java.io.PrintWriter

@Keep
open class AssetDetectorConfig : AssetUnitConfig() {
    /**
     * Listed after the parent's children, and passed as DependConfig entries with true.
     */
    var engines: List<Int>? = null
    /**
     * Listed last, and passed as DependConfig entries with false.
     */
    var optEngines: List<Int>? = null

    init {
        unitType = UnitType.DETECTOR.value
    }

    override fun getRelateUnits(): List<Int> {
        // With isEngineFramework, only the parent's units are returned, deduplicated. Otherwise
        // four fixed ids come first, then the parent's ids, and distinct keeps each first
        // occurrence, so a parent id matching one of the four stays in its fixed slot.
        return if (isEngineFramework()) {
            super.getRelateUnits().distinct()
        } else {
            val tempList = arrayListOf(201326591, 218103813, 218103809, 218103811)
            tempList.addAll(super.getRelateUnits())
            tempList.distinct()
        }
    }

    override fun getChildren(): List<Int> {
        // There is no deduplication here, so an id present in both engines and optEngines appears
        // twice.
        return mutableListOf<Int>().apply {
            addAll(super.getChildren())
            engines?.let { addAll(it) }
            optEngines?.let { addAll(it) }
        }
    }

    override fun getChildrenDetail(): List<DependConfig> {
        return mutableListOf<DependConfig>().apply {
            addAll(super.getChildrenDetail())
            engines?.let { list ->
                addAll(list.map { DependConfig(it, true) })
            }
            optEngines?.let { list ->
                addAll(list.map { DependConfig(it, false) })
            }
        }
    }

    override fun clone(): AssetDetectorConfig {
        // The lists are assigned, not copied, so the clone and the original share the same list
        // objects.
        val clone = AssetDetectorConfig()
        buildAssetDetector(clone)
        return clone
    }

    fun buildAssetDetector(config: AssetDetectorConfig) {
        buildAsset(config)
        config.engines = engines
        config.optEngines = optEngines
    }

    /**
     * Same as buildAssetDetector, but targets a DetectorConfig through buildUnit.
     */
    fun buildDetector(config: DetectorConfig) {
        buildUnit(config)
        config.engines = engines
        config.optEngines = optEngines
    }

    fun toDetectorConfig(): DetectorConfig {
        return DetectorConfig()
            .apply {
                buildDetector(this)
            }
    }

    override fun toString(): String {
        val superStr = super.toString()
        // This relies on the parent's string ending in one closing character, which is cut off and
        // then written back after the engine fields.
        return "${superStr.dropLast(1)}, engines=${engines}, optEngines=${optEngines})"
    }

    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        // Throws ClassCastException for any writer that is not an IndentingPrintWriter.
        val ipw = writer as IndentingPrintWriter
        super.dumpInfo(dumpTag, writer)
        ipw.println("----------------------------")
        ipw.println("AssetDetectorConfig specific field: ")
        // Engine lines are printed one level deeper, and the level is restored afterwards.
        ipw.increaseIndent()
        printIfNotEmpty("Engines", engines, ipw)
        printIfNotEmpty("Opt Engines", optEngines, ipw)
        ipw.decreaseIndent()
    }
}
