/*
 * Keeps one PluginUnit per unit id in a concurrent map and manages its lifecycle. execute holds
 * the driver lock while createUnit either reuses a live unit or has the installer launch the
 * plugin and wraps it in a unit subclass chosen from the running config. Only a unit entry created
 * by that call is preloaded, and the error code is written into the parameter package in every
 * case. reportResult, onStatusChanged and closeClient destroy units, but only when the reported
 * version equals the unit's current version. Task callbacks are told of attaches, failures and
 * state changes.
 */
package com.oplus.aiunit.urt.plugin

import android.os.Trace
import app.unit.schedule.TaskCallback
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.unit.data.IRensaLia
import com.oplus.aiunit.urt.base.UnitInstaller
import com.oplus.aiunit.urt.base.UnitStatusCallback
import com.oplus.aiunit.urt.base.UnitTaskHandler
import com.oplus.aiunit.urt.driver.BaseDriver
import com.oplus.rensalia.urt.plugin.CloudEraserUnit
import com.oplus.rensalia.urt.plugin.PluginCloudUnit
import java.util.concurrent.ConcurrentHashMap

class PluginDriver(
    private val installer: UnitInstaller
) : BaseDriver(4), UnitTaskHandler, UnitStatusCallback {

    /**
     * Read without the lock by hasUnit, tryAcquire, reportResult and closeClient, so a concurrent
     * map is used. Entries are removed only right after destroy(true).
     */
    val units = ConcurrentHashMap<Int, PluginUnit>()

    override fun getName(): String {
        return TAG
    }

    override fun submitTask(task: OapTaskConfig) {

    }

    override fun reportResult(unitId: Int, unitVersion: Int) {
        val unit = units[unitId] ?: return
        val runtime = unit.runningConfig
        LogUtil.debug(TAG, "destroy Plugin [$unitId, $unitVersion], info.unitVersion:${runtime.unitVersion}")
        // A report whose version differs from the unit's current version leaves that unit
        // untouched.
        if (runtime.unitVersion != unitVersion) {
            return
        }
        // 无人调用，可以销毁
        val availableDestroy = canDestroy(unit.taskConfig)
        // If canDestroy allows it, the unit is fully destroyed and removed. Otherwise
        // destroy(false) runs and the entry stays, so a later createUnit rebinds it through set.
        if (availableDestroy) {
            unit.destroy(true)
            units.remove(unitId)
        } else {
            unit.destroy(false)
        }

        // The callback learns whether the unit was fully removed.
        taskCallback?.let {
            (it as TaskCallback).onTaskStateChanged(unit.taskConfig, availableDestroy)
        }
    }

    fun hasUnit(unitId: Int): Boolean {
        return units[unitId] != null
    }

    override fun isUnitAvailable(unitId: Int): Boolean {
        // Ids that are not plugins are always available. Plugin ids are available only if they are
        // listed in allowedIds.
        return !installer.isPlugin(unitId) || allowedIds.contains(unitId)
    }

    /**
     * Synchronized so that concurrent launches for one id do not race on the map entry.
     */
    @Synchronized
    override fun createUnit(taskConfig: OapTaskConfig): Pair<IRensaLia?, ErrorCode> {
        val runningConfig = taskConfig.runningConfig
        LogUtil.i(TAG, "launch unit $runningConfig")

        val unitId = runningConfig.unitId
        val unitName = runningConfig.unitName

        var unit = units[unitId]
        if (unit?.isIdle == false && unit.proxy != null) {
            LogUtil.i(TAG, "launch unit $runningConfig existed")

            // The incoming config takes the shared unit's version, so later version checks made
            // with this task's config match that unit.
            runningConfig.unitVersion = unit.runningConfig.unitVersion
            runningConfig.detectName = unit.runningConfig.detectName
            runningConfig.priority = unit.runningConfig.priority

            (taskCallback as TaskCallback?)?.onUnitAttached(unit, taskConfig)
            return unit to ErrorCode.kErrorNone
        }
        val pluginResult = installer.launchPlugin(unitId)
        // A null first element means the launch failed.
        val plugin = pluginResult.component1() as IAIPlugin?
        var retCode: ErrorCode = ErrorCode.kErrorNone

        if (plugin != null) {
            // A new unit is built and stored. An existing entry that is idle or has no proxy is
            // rebound with set instead of being replaced.
            if (unit == null) {
                unit = createUnit(plugin, taskConfig)
                units[unitId] = unit
            } else {
                unit.set(plugin, taskConfig)
            }
            unit.state = 1

            LogUtil.i(TAG, "launch success: $unitName $unitId")
            (taskCallback as TaskCallback?)?.onUnitAttached(unit, taskConfig)
        } else {
            LogUtil.d(TAG, "launch fail: $unitName $unitId")
            // 回调失败信息
            retCode = ErrorCode.kErrorPluginLoadFailed
            // The caller gets null with kErrorPluginLoadFailed. Any old map entry is left in
            // place.
            unit = null
            (taskCallback as TaskCallback?)?.onTaskFailed(
                taskConfig,
                retCode.value(),
                "orange launch plugin failed"
            )
        }

        return unit to retCode
    }

    /**
     * Unlike reportResult, a version match here forces destroy(true) and removal without
     * consulting canDestroy.
     */
    @Synchronized
    override fun onStatusChanged(unitId: Int, unitVersion: Int) {
        LogUtil.i(TAG, "onUninstall, id: $unitId, version: $unitVersion")
        val unit = units[unitId] ?: return
        val runtime = unit.runningConfig
        if (runtime.unitVersion != unitVersion) {
            return
        }
        LogUtil.debug(TAG, "onUninstall Plugin [$unitId, $unitVersion]")
        unit.destroy(true)
        units.remove(unitId)
    }

    /**
     * The first matching check wins. For example, a config that is both speech ASR and a cloud API
     * plugin gets SpeechAsrUnit.
     */
    fun createUnit(plugin: IAIPlugin, config: OapTaskConfig): PluginUnit {
        val runtime = config.runningConfig
        return when {
            runtime.isSpeechAsr() -> {
                SpeechAsrUnit(plugin, config, this)
            }
            runtime.isCloudEraser() -> {
                CloudEraserUnit(plugin, config, this)
            }
            runtime.isPlugin && runtime.isCloudApi -> {
                PluginCloudUnit(plugin, config, this)
            }
            runtime.isSpeechAsrPro() -> {
                SpeechAsrProUnit(plugin, config, this)
            }
            else -> {
                PluginUnit(plugin, config, this)
            }
        }
    }

    override fun tryAcquire(unitId: Int, unitVersion: Int): Boolean {
        val unitNotRunning = units[unitId]?.isRunning?.not()
        LogUtil.debug(
            TAG,
            "checkDestroyAvailable [$unitId, $unitVersion] isUnitNotRunning:$unitNotRunning"
        )
        // A missing unit gives null and a unit that is not running gives true, so both return
        // true. Only a running unit returns false.
        return unitNotRunning != false
    }

    fun closeClient(clientId: String) {
        units.entries.forEach {
            // 处理unit上关联的Client
            it.value.close(clientId)
            // 检测Unit下是否不包含任何client
            if (it.value.isIdleOrNone) {
                val runningConfig = it.value.runningConfig
                val unitId = runningConfig.unitId
                val unitVersion = runningConfig.unitVersion
                installer.destroy(unitId, unitVersion)
                reportResult(runningConfig.unitId, runningConfig.unitVersion)
            }
        }
    }

    fun execute(taskConfig: OapTaskConfig): IRensaLia? {
        Trace.beginSection("plugin_drive")
        val runtime = taskConfig.runningConfig
        val paramPackage = taskConfig.paramPackage
        // The existence check and createUnit share one lock, so needPreLoad reflects whether this
        // call created the entry.
        val triple = synchronized(this) {
            val unitExist = hasUnit(runtime.unitId)
            val launchResult = createUnit(taskConfig)
            Triple(launchResult.first, launchResult.second, !unitExist)
        }
        val unit = triple.first
        val errorCode = triple.second
        val needPreLoad = triple.third

        // The code is written before the null check, so callers see it even when the launch fails.
        paramPackage.setParam("package::error_code", errorCode.value())
        if (unit == null) {
            // Every return path ends the trace section that was begun above.
            Trace.endSection()
            return null
        }
        if (needPreLoad) {
            // A preload failure is reported to the callback, but the unit is still returned.
            val retCode = unit.preLoad(paramPackage)
            if (retCode != ErrorCode.kErrorNone) {
                (taskCallback as TaskCallback?)?.onTaskFailed(
                    taskConfig,
                    retCode.value(),
                    "preLoad plugin fail"
                )
            }
        }
        Trace.endSection()
        return unit
    }

    companion object {
        private const val TAG = "PluginDriver"

        // Plugin unit ids that stay available even though they are plugins
        val allowedIds = intArrayOf(188747778)
    }
}
