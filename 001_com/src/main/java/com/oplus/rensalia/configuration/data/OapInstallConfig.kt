/*
 * Describes one unit's install settings for IUnitInstallConfig, adding oaa and optOaa integer
 * lists that default to empty.
 */
package com.oplus.rensalia.configuration.data

import com.oplus.rensalia.base.utils.wholepack.UnitInfo

/**
 * batchCheckInfo defaults to null, autoUninstall to false; children and disabled must be passed.
 */
data class OapInstallConfig(
    override val publishVersion: Long,
    override val unitId: Int,
    override val unitName: String,
    override val unitType: String,
    override var unitVersion: Int,
    override var detectName: String,
    var oaa: List<Int> = listOf(),
    var optOaa: List<Int> = listOf(),
    override var batchCheckInfo: Map<String, UnitInfo>? = null,
    override val children: List<Int>,
    override val disabled: Boolean,
    override val autoUninstall: Boolean = false
) : IUnitInstallConfig
