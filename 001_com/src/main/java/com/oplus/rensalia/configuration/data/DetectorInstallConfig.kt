/*
 * Describes how one detector unit is installed: it fills the IUnitInstallConfig contract and adds
 * required and optional engine id lists.
 */
package com.oplus.rensalia.configuration.data

import com.oplus.rensalia.base.utils.wholepack.UnitInfo

data class DetectorInstallConfig(
    override val publishVersion: Long,
    override val unitId: Int,
    override val unitName: String,
    override val unitType: String,
    override var unitVersion: Int,
    override var detectName: String,
    var engines: List<Int> = listOf(),
    var optEngines: List<Int> = listOf(),
    override var batchCheckInfo: Map<String, UnitInfo>? = null,
    override val children: List<Int>,
    override val disabled: Boolean,
    override val autoUninstall: Boolean = false,
) : IUnitInstallConfig {

    /**
     * True when the id is in either engines or optEngines; with both lists empty it is false for
     * every id.
     */
    fun hasEngine(id: Int) = engines.contains(id) || optEngines.contains(id)
}
