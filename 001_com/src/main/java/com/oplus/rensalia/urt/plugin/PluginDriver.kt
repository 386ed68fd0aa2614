/*
 * Drives plugin units and keeps one cached PluginUnit for each unit id. launch, which drive also
 * calls, reuses an active cached unit or else builds one from the service of the installer's
 * entity. onRecycle drops the cached unit when its version matches.
 */
package com.oplus.rensalia.urt.plugin

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.ParamPackage
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.rensalia.urt.core.UnitDriver
import com.oplus.rensalia.urt.core.UnitInstaller
import com.oplus.orange.core.entity.OEntity
import java.util.concurrent.ConcurrentHashMap

internal class PluginDriver(
    private val installer: UnitInstaller
) : UnitDriver {

    /**
     * Keyed by unit id; launch adds entries and onRecycle removes them.
     */
    private val activeUnitMap = ConcurrentHashMap<Int, PluginUnit>()

    //判断对应插件是否可以卸载，当前激活的版本不能卸载。
    override fun canUninstall(unitId: Int, version: Int): Boolean {
        // With unit 7 active at version 3, canUninstall(7, 3) is false and (7, 2) is true; with
        // nothing cached, every version may be uninstalled.
        return activeUnitMap[unitId]?.unitVersion != version
    }

    override fun canRecycle(unitId: Int, version: Int): Boolean {
        return true
    }

    override fun hasDrove(unitId: Int): Boolean {
        return activeUnitMap[unitId] != null
    }

    override fun onRecycle(unitId: Int, version: Int) {
        // A recycle request for any other version is ignored.
        if (activeUnitMap[unitId]?.unitVersion == version) {
            LogUtil.d(TAG, "destroy Plugin [$unitId, $version]")
            activeUnitMap[unitId]?.let {
                it.isActive = false
            }
            activeUnitMap[unitId]?.let {
                it.proxy = null
            }
            activeUnitMap.remove(unitId)
            return
        }
    }

    override fun processing(id: Int, version: Int) {
        // nothing to do
    }

    @Throws(InterruptedException::class)
    override fun drive(name: String, unitId: Int, paramPackage: ParamPackage?): PluginUnit? {
        return launch(unitId, name)
    }

    @Throws(InterruptedException::class)
    override fun launch(id: Int, name: String): PluginUnit? {
        val tempName = name
        LogUtil.d(TAG, "launch unit $tempName $id")
        var unit = activeUnitMap[id]
        // A cached unit is reused only if it is active and still holds a proxy.
        if (unit != null && unit.isActive && unit.proxy != null) {
            LogUtil.d(TAG, "launch unit $tempName $id existed")
            return unit
        }

        val entity: OEntity? = installer.launchPlugin(id.toString())
        val plugin: IAIPlugin? = entity?.let {
            it.service as? IAIPlugin
        }

        if (plugin != null) {
            if (unit == null) {
                unit = PluginUnit(plugin, id, entity!!.config.version, tempName, this)
                activeUnitMap[id] = unit
            } else {
                // Refreshes the cached unit in place instead of replacing the map entry.
                unit.set(plugin, id, entity!!.config.version, tempName)
            }
            unit.isActive = true
            LogUtil.d(TAG, "launch success: $tempName $id")
        } else {
            // The map stays as it was, so the returned unit may be null or the unit cached before.
            LogUtil.e(TAG, "launch fail: $tempName $id")
        }
        return unit
    }

    companion object {
        private const val TAG = "PluginDriver"
    }
}
