package com.oplus.aiunit.urt.base

import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.base.utils.LogUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.unit.schedule.IUnitManager

/**
 * Its dependencies are resolved lazily from Koin on first access, not at construction.
 */
class RegionChangeUpdateUnitsHelper : KoinComponent {

    val configManager by inject<IUnitConfigManager>()
    private val updateUnitsRepository: IUnitManager by inject()
    private val installer: UnitInstaller by inject()

    /**
     * After a region change, units of the old region that the new one drops are uninstalled and
     * the units the new region adds are marked for download. Names without an install config are
     * skipped.
     */
    fun updateUnit(needDownloadUnits: List<String>, needUninstallUnits: List<String>) {
        val uninstallConfigs = needUninstallUnits.mapNotNull { configManager.queryUnitInstallConfig(it) }
        LogUtil.i(TAG, "updateUnit: uninstall ${uninstallConfigs.map { it.unitId }}")
        if (uninstallConfigs.isNotEmpty()) {
            installer.batchUninstall(uninstallConfigs)
        }
        val downloadIds = needDownloadUnits.mapNotNull { configManager.queryUnitInstallConfig(it)?.unitId }
        LogUtil.i(TAG, "updateUnit: download $downloadIds")
        if (downloadIds.isNotEmpty()) {
            configManager.updateUnitToAutoDownload(downloadIds, TAG)
        }
    }

    companion object {
        private const val TAG = "RegionChangeUpdateUnitsHelper"
    }
}
