/*
 * Carries one asset unit's install settings through the IUnitInstallConfig contract, adding only
 * the preinstall flag of its own.
 */
package com.oplus.rensalia.configuration.data

import com.oplus.rensalia.base.utils.wholepack.UnitInfo

/**
 * unitVersion, detectName, batchCheckInfo and children can be changed after construction; the
 * other fields are fixed.
 */
data class AssetInstallConfig(
    override val publishVersion: Long,
    override val unitId: Int,
    override val unitName: String,
    override val unitType: String,
    override var unitVersion: Int,
    override var detectName: String,
    val preinstall: Boolean,
    override var batchCheckInfo: Map<String, UnitInfo>? = null,
    override var children: List<Int> = emptyList(),
    override val disabled: Boolean,
    override val autoUninstall: Boolean = false
) : IUnitInstallConfig
