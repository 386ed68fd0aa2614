/*
 * Handles delegate events for unit configuration, reacting only to "ai::event::launch". It reads
 * the launched unit id and version from the pack's bundle and asks the injected manager to
 * uninstall older versions. Every event, handled or not, gets back a new Pack wrapping an empty
 * Bundle.
 */
package com.oplus.rensalia.configuration.module

import android.os.Bundle
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import org.koin.core.component.inject

/**
 * Unit configuration processor
 */
class UnitConfigProcessor : DelegateProcessor {
    companion object {
        private const val TAG = "UnitConfigProcessor"
    }

    private val unitConfigManager: IUnitConfigManager by inject()

    override val name: String
        get() = "ai::processor::unit_config_manager"

    override fun process(pack: Pack, stamp: Stamp): Pack {
        when(stamp.event) {
            "ai::event::launch" -> {
                // Once a unit is launched, its older installed versions are removed
                val unitId = pack.data.getInt("launched_unit_id", -1)
                // Missing keys default to -1, and nothing checks for that, so the uninstall call
                // still runs with -1.
                val unitVersion = pack.data.getInt("launched_unit_version", -1)
                LogUtil.debug(TAG,"process ai::event::launch for Unit[$unitId, $unitVersion]")
                unitConfigManager.uninstallOldVersionOnLaunched(unitId, unitVersion)
            }
        }
        return Pack(Bundle())
    }
}
