/*
 * OAP-type unit config that adds two id lists to UnitConfig: oaa as strict dependencies and optOaa
 * as non-strict ones. They take part in diffing against an older config, child and dependency
 * listing, cloning, copying and the install config. The handling mirrors the engine lists of a
 * detector config.
 */
package com.oplus.rensalia.configuration.data.local

import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.OapInstallConfig
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.base.DependConfig
import com.oplus.aiunit.configuration.data.base.UnitConfig

class OapConfig : UnitConfig() {

    companion object {
        private const val TAG = "OapConfig"
    }

    init {
        unitType = UnitType.OAP.value
    }

    /**
     * Null means none; each method below reads null as an empty list.
     */
    var oaa: List<Int>? = null
    var optOaa: List<Int>? = null

    /**
     * The lists are passed by reference, so a clone shares them with the source.
     */
    private fun buildLocalOap(config: OapConfig) {
        this.build(config)
        config.oaa = this.oaa
        config.optOaa = this.optOaa
    }

    fun copyOap(config: OapConfig, shallow: Boolean = false) {
        this.copy(config, shallow)
        // A shallow copy keeps this instance's own oaa and optOaa and takes only the base fields.
        if (shallow) {
            return
        }
        this.oaa = config.oaa
        this.optOaa = config.optOaa
    }

    override fun diff(oldConfig: UnitConfig): Map<String, Pair<String, String>> {
        val diffResult = super.diff(oldConfig).toMutableMap()
        if (oldConfig is OapConfig) {
            // Sorting before comparing makes order irrelevant, and null equals empty. For example,
            // old [5, 2] and new [2, 5, 9] record "oaa" as ("[2, 5]", "[2, 5, 9]").
            val formatOldOaa = (oldConfig.oaa?.sorted()?.map { "$it" } ?: emptyList())
            val formatNewEngines = (oaa?.sorted()?.map { "$it" } ?: emptyList())
            if (formatOldOaa != formatNewEngines) {
                diffResult["oaa"] = Pair(formatOldOaa.toString(), formatNewEngines.toString())
            }
            val formatOldOptOaa = (oldConfig.optOaa?.sorted()?.map { "$it" } ?: emptyList())
            val formatNewOptEngines = (optOaa?.sorted()?.map { "$it" } ?: emptyList())
            if (formatOldOptOaa != formatNewOptEngines) {
                diffResult["optOaa"] = Pair(formatOldOptOaa.toString(), formatNewOptEngines.toString())
            }
        } else {
            // A differently typed old config yields only the base differences.
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-$TAG", "heterogeneous config, old config type: ${oldConfig.unitType}.")
            }
        }

        return diffResult.toMap()
    }

    override fun getChildren(): List<Int> {
        // The result is base children first, then oaa, then optOaa, without removing duplicates.
        val children = mutableListOf<Int>()
        children.addAll(super.getChildren())
        oaa?.also { children.addAll(it) }
        optOaa?.also { children.addAll(it) }
        return children
    }

    override fun getChildrenDetail(): List<DependConfig> {
        val children = mutableListOf<DependConfig>()
        children.addAll(super.getChildrenDetail())
        // Ids in oaa become strict dependencies and ids in optOaa non-strict ones.
        oaa?.also { children.addAll(it.map { id ->
            DependConfig(id = id, strict = true)
        }) }
        optOaa?.also { children.addAll(it.map { id ->
            DependConfig(id = id, strict = false)
        }) }
        return children
    }

    override fun toString(): String {
        // The base string's last character is dropped so oaa and optOaa are appended inside it.
        return "${super.toString().dropLast(1)}, " +
                "oaa=$oaa, " +
                "optOaa=$optOaa)"
    }

    override fun clone(): OapConfig {
        val config = OapConfig()
        this.buildLocalOap(config)
        return config
    }

    /**
     * Null lists are passed as empty, and children comes from getChildren, so it lists oaa and
     * optOaa after the base children.
     */
    override fun toInstallConfig(): OapInstallConfig {
        return OapInstallConfig(
            publishVersion = publishVersion,
            unitId = unitId,
            unitName = unitName,
            unitType = unitType,
            unitVersion = unitVersion.toInt(),
            detectName = detectName,
            oaa = oaa ?: emptyList(),
            optOaa = optOaa ?: emptyList(),
            batchCheckInfo = batchCheckInfo,
            children = getChildren(),
            disabled = disabled,
            autoUninstall = autoUninstall
        )
    }

}
