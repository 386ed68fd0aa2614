package com.oplus.rensalia.configuration.data

import com.oplus.rensalia.base.utils.wholepack.UnitInfo

interface IUnitInstallConfig {

    val unitName: String

    val unitId: Int

    val detectName: String

    val unitVersion: Int

    val publishVersion: Long

    val unitType: String

    val disabled: Boolean

    /**
     * Defaults are no automatic uninstall and no child units. The type checks below all read
     * unitType through UnitType.
     */
    fun getAutoUninstall(): Boolean {
        return false
    }

    fun isOap(): Boolean {
        return UnitType.isOap(unitType)
    }

    fun isDetector(): Boolean {
        return UnitType.isDetector(unitType)
    }

    fun isCloud(): Boolean {
        return UnitType.isCloud(unitType)
    }

    fun isModel(): Boolean {
        return UnitType.isModel(unitType)
    }

    fun isPlugin(): Boolean {
        return UnitType.isPlugin(unitType)
    }

    fun getChildren(): List<Int> {
        return emptyList()
    }

    fun getBatchCheckInfo(): Map<String, UnitInfo>
}
