/*
 * Base for configurations loaded from assets; it adds the preinstall flags to UnitConfig and the
 * conversions out of asset form. assetTransformToLocal picks the local type by runtime class,
 * toInstallConfig packs the identity fields and getChildren into an AssetInstallConfig, and
 * toUnitConfig and clone copy fields through buildUnit and buildAsset. Subclasses such as the OAP
 * and OCR detector configs override getChildren, toString and clone. Their own build helpers call
 * these first and then copy their own fields.
 */
package com.oplus.rensalia.configuration.data.assets

import androidx.annotation.Keep
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.configuration.data.AssetInstallConfig
import com.oplus.aiunit.configuration.data.base.UnitConfig
import dump.registry.DumpTag
import java.io.PrintWriter

@Keep
open class AssetUnitConfig : UnitConfig() {
    var preinstall: Boolean = false
    var preinstallWithUnit: Boolean = false

    /**
     * Branch order matters. AssetOcrDetectorConfig extends AssetDetectorConfig, so it must be
     * tested first, or OCR configs would lose isStaticOcrEnable by going through toDetectorConfig.
     * Anything unmatched becomes a plain UnitConfig.
     */
    fun assetTransformToLocal(): UnitConfig {
        //assetUnitConfig 不使用metadata来转换类型。
        return when (this) {
            is AssetOcrDetectorConfig -> this.toOcrDetectorConfig()
            is AssetDetectorConfig -> this.toDetectorConfig()
            is AssetEraserConfig -> this.toEraserConfig()
            is AssetOapConfig -> this.toOapConfig()
            is AssetModelConfig -> this.toModelConfig()
            else  -> this.toUnitConfig()
        }
    }

    /**
     * children comes from the overridable getChildren, so subclasses such as AssetOapConfig add
     * their child ids here.
     */
    override fun toInstallConfig(): AssetInstallConfig {
        return AssetInstallConfig(
            publishVersion = publishVersion,
            unitId = unitId,
            unitName = unitName,
            unitType = unitType,
            unitVersion = unitVersion.toInt(),
            detectName = detectName,
            preinstall = preinstall,
            batchCheckInfo = batchCheckInfo,
            children = getChildren(),
            disabled = disabled,
            autoUninstall = autoUninstall,
        )
    }

    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        val indentingPrintWriter = writer as IndentingPrintWriter
        super.dumpInfo(dumpTag, writer)
        indentingPrintWriter.println("----------------------------")
        indentingPrintWriter.println("AssetUnitConfig specific field: ")
        indentingPrintWriter.increaseIndent()
        indentingPrintWriter.println("Preinstall : $preinstall")
        indentingPrintWriter.println("preinstallWithUnit : $preinstallWithUnit")
        indentingPrintWriter.decreaseIndent()
    }

    fun toUnitConfig(): UnitConfig {
        val result = UnitConfig()
        buildUnit(result)
        return result
    }

    /**
     * Unlike buildAsset, copies neither preinstall flag, since the target is a plain UnitConfig.
     */
    fun buildUnit(config: UnitConfig) {
        build(config)
    }

    fun buildAsset(config: AssetUnitConfig) {
        build(config)
        config.preinstall = this.preinstall
        config.preinstallWithUnit = this.preinstallWithUnit
    }

    override fun toString(): String {
        return super.toString().dropLast(1) +
                ", preinstall=$preinstall, " +
                "preinstallWithUnit=$preinstallWithUnit)"
    }

    override fun clone(): AssetUnitConfig {
        return AssetUnitConfig().apply {
            this@AssetUnitConfig.buildAsset(this)
        }
    }

}
