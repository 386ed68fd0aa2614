/*
 * Contract for a unit's install configuration: its identity, versions, type and disabled state.
 * The type predicates pass the unitType string to UnitType.
 */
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
     * This is false unless an implementation overrides it.
     */
    val autoUninstall: Boolean
        get() = false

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

    /**
     * This is an empty list unless an implementation overrides it.
     */
    val children: List<Int>
        get() = emptyList()

    val batchCheckInfo: Map<String, UnitInfo>?
}
