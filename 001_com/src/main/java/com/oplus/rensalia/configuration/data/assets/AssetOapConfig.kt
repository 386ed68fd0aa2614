/*
 * Describes an OAP unit read from asset configuration: its API, name, id and version, plus two
 * lists of child unit ids, oaa and optOaa. adaptAssetOapConfig copies the OAP-specific identity
 * into the inherited generic fields, and the parent's toInstallConfig reads those generic fields.
 * The two lists feed getChildren and getChildrenDetail, which flag oaa entries true and optOaa
 * entries false. toOapConfig produces a local OapConfig, while clone produces another
 * AssetOapConfig through buildAssetOap.
 */
package com.oplus.rensalia.configuration.data.assets

import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.base.DependConfig
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.data.local.OapConfig
import dump.registry.DumpTag
import java.io.PrintWriter

class AssetOapConfig : AssetUnitConfig() {
    var oapApi : String = ""    //安装检查用到的的OapApi
    var oapName: String = ""
    var oapId: Int = 0
    var oapVersion: Long = 0
    /**
     * Child unit ids; null means the list is skipped by both child queries below, so it adds
     * nothing, just as an empty list does.
     */
    var oaa: List<Int>? = null
    var optOaa: List<Int>? = null

    init {
        // Set at construction, so every instance reports the OAP unit type, including the fresh
        // one that clone creates.
        unitType = UnitType.OAP.value
    }

    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        // The cast runs before any output, so a writer that is not an IndentingPrintWriter fails
        // with ClassCastException and this method prints nothing.
        val indentingPrintWriter = writer as IndentingPrintWriter
        super.dumpInfo(dumpTag, writer)
        indentingPrintWriter.println("----------------------------")
        indentingPrintWriter.println("AssetOapConfig specific field: ")
        indentingPrintWriter.increaseIndent()
        printIfNotEmpty("OAP API", oapApi, indentingPrintWriter)
        printIfNotEmpty("OAP Name", oapName, indentingPrintWriter)
        printIfNotEmpty("OAP Id", oapId, indentingPrintWriter)
        printIfNotEmpty("OAP Version", oapVersion, indentingPrintWriter)
        printIfNotEmpty("OAA", oaa?.joinToString(", "), indentingPrintWriter)
        printIfNotEmpty("Opt OAA", optOaa?.joinToString(", "), indentingPrintWriter)
        indentingPrintWriter.decreaseIndent()
    }

    /**
     * Keeps order and duplicates: with parent children [1], oaa [3, 5] and optOaa [5], the result
     * is [1, 3, 5, 5].
     */
    override fun getChildren(): List<Int> {
        val result = mutableListOf<Int>()
        result.addAll(super.getChildren())
        oaa?.let { result.addAll(it) }
        optOaa?.let { result.addAll(it) }
        return result
    }

    override fun getChildrenDetail(): List<DependConfig> {
        val result = mutableListOf<DependConfig>()
        result.addAll(super.getChildrenDetail())
        oaa?.let { dependency ->
            result.addAll(dependency.map { DependConfig(it, true) })
        }
        optOaa?.let { dependency ->
            result.addAll(dependency.map { DependConfig(it, false) })
        }
        return result
    }

    /**
     * Mutates this object and returns it for chaining. Until it runs, unitName, detectName, unitId
     * and unitVersion keep whatever they held, and toInstallConfig reads those fields, not the oap
     * ones.
     */
    fun adaptAssetOapConfig(): AssetOapConfig{
        unitName = oapName
        detectName = oapApi
        unitId = oapId
        unitVersion = oapVersion
        return this
    }

    fun toOapConfig(): UnitConfig {
        val result = OapConfig()
        buildOap(result)
        return result
    }

    private fun buildOap(oapConfig: OapConfig) {
        buildUnit(oapConfig)
        oapConfig.oaa = this.oaa
        oapConfig.optOaa = this.optOaa
    }

    /**
     * Used by clone; copies every field, with oaa and optOaa assigned by reference, so the clone
     * shares those lists with the original.
     */
    private fun buildAssetOap(oapConfig: AssetOapConfig) {
        buildAsset(oapConfig)
        oapConfig.oapApi = this.oapApi
        oapConfig.oapName = this.oapName
        oapConfig.oapId = this.oapId
        oapConfig.oapVersion = this.oapVersion
        oapConfig.oaa = this.oaa
        oapConfig.optOaa = this.optOaa
    }

    override fun toString(): String {
        // Removes the last character of the parent string, appends the OAP fields and closes again
        // with ')'.
        return super.toString().dropLast(1) +
                ", oapApi='$oapApi'"+
                ", oapName='$oapName'" +
                ", oapId=$oapId" +
                ", oapVersion=$oapVersion" +
                ", oaa=$oaa" +
                ", optOaa=$optOaa)"

    }

    override fun clone(): AssetOapConfig {
        return AssetOapConfig().apply {
            this@AssetOapConfig.buildAssetOap(this)
        }
    }
}
