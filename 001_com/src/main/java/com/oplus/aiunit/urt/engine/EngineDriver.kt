/*
 * Manages the lifecycle of engine units kept in activeUnitMap, keyed by unit id. createUnit reuses
 * an active unit, re-initialises an existing idle one or builds a new one, then launches it
 * through the installer and reports the attachment to taskCallback. driveUnit wraps createUnit,
 * writes the resulting error code into the task's parameter package and, for a unit that was not
 * active, checks memory and preloads it. reportResult, onStatusChanged and destroyClient tear
 * units down. A destroy matching the framework's id and version acts on every unit, while any
 * other id acts only on its own entry.
 */
package com.oplus.aiunit.urt.engine

import com.oplus.aiunit.urt.driver.BaseDriver
import android.os.Trace
import app.dump.DumpSource
import app.framework.FrameworkConfig
import app.unit.schedule.TaskCallback
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIEngine
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.aiunit.unit.data.IRensaLia
import com.oplus.aiunit.urt.base.RuntimeUtils
import com.oplus.aiunit.urt.base.UnitInstaller
import com.oplus.aiunit.urt.base.UnitStatusCallback
import com.oplus.aiunit.urt.base.UnitTaskHandler
import java.util.concurrent.ConcurrentHashMap
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * EngineDriver, engine schedule driver
 */
class EngineDriver(private val installer: UnitInstaller) : BaseDriver(4),
    UnitTaskHandler, UnitStatusCallback, KoinComponent {

    companion object {
        private const val TAG = "EngineDriver"
        /**
         * Idle limits compared by tryAcquire against the single shared lastActiveTimeMillis, not
         * against per-unit activity times.
         */
        private const val IDLE_DESTROY_TIME_MILLIS = 120_000L
        private const val FRAMEWORK_IDLE_DESTROY_TIME_MILLIS = 300_000L
    }

    private val aiEngine: IAIEngine by inject<IAIEngine>()
    private val frameworkProvider: DumpSource by inject<DumpSource>()
    val drateLin: SystemStateProvider by inject<SystemStateProvider>()
    /**
     * Read lazily from the injected DumpSource on first use and then cached, so later changes to
     * dumpData are not seen here.
     */
    val frameworkConfig: FrameworkConfig by lazy { frameworkProvider.dumpData }
    val activeUnitMap = ConcurrentHashMap<Int, EngineUnit>()
    /**
     * Refreshed only by submitTask; tryAcquire measures idleness from it for every unit.
     */
    private var lastActiveTimeMillis: Long = System.currentTimeMillis()

    override fun getName(): String = TAG

    fun containsUnit(unitId: Int): Boolean {
        return activeUnitMap[unitId] != null
    }

    /**
     * A unit counts as active only while it is not idle and still holds a proxy. Once destroyed,
     * its proxy is null, so it is not active even if it is still in the map.
     */
    fun isUnitActive(unitId: Int): Boolean {
        val unit = activeUnitMap[unitId] ?: return false
        return !unit.isIdle && unit.proxy != null
    }

    /**
     * Only the engine framework's own id is refused; every other id is reported available.
     */
    override fun isUnitAvailable(unitId: Int): Boolean {
        return unitId != frameworkConfig.id
    }

    @Synchronized
    override fun onStatusChanged(unitId: Int, unitVersion: Int) {
        LogUtil.info(TAG, "onUninstall, id: $unitId, version: $unitVersion")
        // Matching both the framework id and version tears down every unit and empties the map.
        // For any other id, only a unit whose running version equals unitVersion is removed.
        if (unitId == frameworkConfig.id &&
            unitVersion == frameworkConfig.version) {
            LogUtil.debug(TAG, "onUninstall uninstall EngineFramework " +
                    "[$unitId, $unitVersion]")
            activeUnitMap.forEach { (_, detector) ->
                detector.destroy(true)
            }
            activeUnitMap.clear()
        } else {
            val activeDetector = activeUnitMap[unitId]
            if (activeDetector != null && activeDetector.runningConfig?.unitVersion == unitVersion) {
                LogUtil.debug(TAG, "onUninstall uninstall " +
                        "Detector [$unitId, $unitVersion]")
                activeDetector.destroy(true)
                activeUnitMap.remove(unitId)
            }
        }
    }

    /**
     * Example: a detector whose last activity was 130 000 ms ago exceeds the 120 000 ms limit,
     * while the framework id would need more than 300 000 ms.
     */
    override fun tryAcquire(unitId: Int, unitVersion: Int): Boolean {
        // The engine framework itself is kept idle longer than single detectors
        val isTimeToRecycle = if (unitId == frameworkConfig.id) {
            (System.currentTimeMillis() - lastActiveTimeMillis) > FRAMEWORK_IDLE_DESTROY_TIME_MILLIS
        } else {
            (System.currentTimeMillis() - lastActiveTimeMillis) > IDLE_DESTROY_TIME_MILLIS
        }
        val isUnitNotRunning = activeUnitMap[unitId]?.isRunning?.not()
        LogUtil.debug(
            TAG, "checkDestroyAvailable " +
                    "[$unitId, $unitVersion] isTimeToRecycle:$isTimeToRecycle isUnitNotRunning:$isUnitNotRunning"
        )
        // Elvis binds tighter than &&, so a unit missing from the map counts as not running and
        // only the idle time decides.
        return isTimeToRecycle && isUnitNotRunning ?: true
    }

    /**
     * Submitting any task resets the shared idle clock for all units.
     */
    override fun submitTask(taskConfig: OapTaskConfig) {
        lastActiveTimeMillis = System.currentTimeMillis()
    }

    @Synchronized
    override fun createUnit(taskConfig: OapTaskConfig): Pair<IRensaLia?, ErrorCode> {
        val runningConfig = taskConfig.runningConfig
        val unitId = runningConfig.unitId
        val unitName = runningConfig.unitName
        LogUtil.info(TAG, "launch engine: $unitName $unitId")
        
        var engineUnit = activeUnitMap[unitId]
        // An already active unit is reused without relaunching. The incoming running config takes
        // the live unit's version, detect name and priority, so later version checks in
        // reportResult match.
        if (engineUnit != null && isUnitActive(runningConfig.unitId)) {
            LogUtil.info(TAG, "launch unit $unitName $unitId exist and active")
            runningConfig.unitVersion = engineUnit.runningConfig.unitVersion
            runningConfig.detectName = engineUnit.runningConfig.detectName
            runningConfig.priority = engineUnit.runningConfig.priority
            (taskCallback as TaskCallback?)?.onUnitAttached(engineUnit, taskConfig)
            return Pair(engineUnit, ErrorCode.kErrorNone)
        }
        
        if (engineUnit == null) {
            LogUtil.info(TAG, "launch unit $unitName, createEngine")
            // isLocalLLM selects LLMEngineUnit; otherwise a plain EngineUnit is built. The new
            // unit is stored before launch, so the next call finds it.
            engineUnit = if (taskConfig.runningConfig.isLocalLLM) {
                LLMEngineUnit(
                    aiEngine,
                    taskConfig,
                    this
                )
            } else {
                EngineUnit(
                    aiEngine,
                    taskConfig,
                    this
                )
            }
            activeUnitMap[unitId] = engineUnit
        } else {
            LogUtil.info(TAG, "launch unit $unitName, set unit info")
            // An entry that exists but is idle or destroyed is re-initialised in place with the
            // new task config rather than replaced.
            engineUnit.set(
                aiEngine,
                taskConfig
            )
        }
        engineUnit.state = 1
        // Launch is requested from the installer on both the new and re-initialised paths, after
        // state is set.
        installer.launchEngine(runningConfig.unitId)
        LogUtil.info(TAG, "launch success: $unitName $unitId")
        (taskCallback as TaskCallback?)?.onUnitAttached(engineUnit, taskConfig)
        return Pair(engineUnit, ErrorCode.kErrorNone)
    }

    /**
     * Only the framework's id plus version fans out to all units; any other pair destroys at most
     * one matching unit.
     */
    @Synchronized
    override fun reportResult(unitId: Int, unitVersion: Int) {
        LogUtil.debug(TAG, "destroy EngineFramework [$unitId, $unitVersion], " +
                "frameworkConfig:${frameworkConfig}")
        if (unitId == frameworkConfig.id &&
            unitVersion == frameworkConfig.version) {
            // An explicit iterator lets removable entries be dropped during the walk.
            // ConcurrentHashMap's entry iterator supports remove.
            val activeIterator = activeUnitMap.entries.iterator()
            while (activeIterator.hasNext()) {
                val entry = activeIterator.next()
                val detector = entry.value
                // A null proxy means the unit was already destroyed, so it is skipped and
                // taskCallback is not notified again.
                if (detector.proxy == null) {
                    LogUtil.warn(TAG, "skip already destroyed unit [${detector.runningConfig.unitId}]")
                    continue
                }
                // canDestroy decides between a full destroy that drops the map entry and
                // destroy(false), which keeps the entry for later reuse by createUnit.
                val removable = canDestroy(detector.taskConfig)
                if (removable) {
                    detector.destroy(true)
                    activeIterator.remove()
                } else {
                    detector.destroy(false)
                }
                (taskCallback as TaskCallback?)?.onTaskStateChanged(detector.taskConfig, removable)
            }
        } else {
            val detector = activeUnitMap[unitId]
            if (detector == null) {
                LogUtil.warn(TAG, "skip Detector [$unitId, $unitVersion], not found in activeUnitMap")
                return
            }
            if (detector.proxy == null) {
                LogUtil.warn(TAG, "skip Detector [$unitId, $unitVersion], already destroyed")
                return
            }
            // A stale version, e.g. a report for version 2 while version 3 runs, is ignored
            // without notifying taskCallback.
            if (detector.runningConfig.unitVersion == unitVersion) {
                val removable = canDestroy(detector.taskConfig)
                LogUtil.debug(TAG, "destroy Detector [$unitId, $unitVersion] with removable=$removable")
                if (removable) {
                    detector.destroy(true)
                    activeUnitMap.remove(unitId)
                } else {
                    detector.destroy(false)
                }
                (taskCallback as TaskCallback?)?.onTaskStateChanged(detector.taskConfig, removable)
            }
        }
    }

    /**
     * Not synchronized itself. Each reportResult call takes the lock, and the map's weakly
     * consistent iteration tolerates the entries that reportResult removes.
     */
    fun destroyClient(clientId: String) {
        activeUnitMap.entries.forEach { entry ->
            val detector = entry.value
            detector.close(clientId)
            // Read after close(clientId), so it reflects whether any clients remain on this unit.
            val isIdle = detector.isIdleOrNone
            LogUtil.info(TAG, "destroy client:$clientId, unit [${detector.runningConfig.unitId}] " +
                    "idle:$isIdle")
            if (isIdle) {
                val unitId = detector.runningConfig.unitId
                val unitVersion = detector.runningConfig.unitVersion
                installer.destroy(unitId, unitVersion)
                // Passes the unit's own id and version, so the version check in reportResult
                // passes. If the unit is the framework itself, every unit is processed.
                reportResult(detector.runningConfig.unitId, detector.runningConfig.unitVersion)
            }
        }
    }

    /**
     * Trace.beginSection must be paired with endSection, so each of the three return paths below
     * ends the section.
     */
    fun driveUnit(taskConfig: OapTaskConfig): IRensaLia? {
        Trace.beginSection("engine_drive")
        val runningConfig = taskConfig.runningConfig
        val paramPackage = taskConfig.paramPackage
        
        // Activity is sampled before createUnit in the same lock. Another caller therefore cannot
        // activate the unit in between and cause a skipped or duplicate preload.
        val (engineUnit, errorCode, isEngineNotActive) = synchronized(this) {
            val isActive = isUnitActive(runningConfig.unitId)
            val result = createUnit(taskConfig)
            LogUtil.info(TAG, "drive unit:${runningConfig.unitId} active:$isActive result:$result")
            Triple(result.first, result.second, !isActive)
        }
        
        // The createUnit result is written first; the low-memory and preload paths may overwrite
        // it.
        paramPackage.setParam("package::error_code", errorCode.value())
        
        if (engineUnit == null) {
            LogUtil.warn(TAG, "drive: engine unit is null for ${runningConfig.unitName}")
            Trace.endSection()
            return null
        }
        
        // The memory check and preload run only for units that were not active before this call,
        // so a reused active unit is returned immediately.
        if (isEngineNotActive) {
            if (!drateLin.isMemoryAvailable(runningConfig.runningInfo?.memory, 0)) {
                LogUtil.info(TAG, "drive: low memory, clear memory for ${runningConfig.unitName}")
                RuntimeUtils.clearMemoryForUnitRunningBlock(runningConfig)
            }
            // Memory is re-checked after clearing. If it is still insufficient, the unit is
            // returned without preloading, and the kErrorLowMemory code is left in the package and
            // sent to onTaskFailed.
            if (!drateLin.isMemoryAvailable(runningConfig.runningInfo?.memory, 0)) {
                LogUtil.warn(TAG, "drive: low memory error for ${runningConfig.unitName}")
                val errorLowMemory = ErrorCode.kErrorLowMemory
                paramPackage.setParam("package::error_code", errorLowMemory.value())
                (taskCallback as TaskCallback?)?.onTaskFailed(taskConfig, errorLowMemory.value(), "low memory")
                Trace.endSection()
                return engineUnit
            }

            val preLoadErrorCode = engineUnit.preLoad(paramPackage)
            // Identity comparison against kErrorNone. On failure the unit is still returned, and
            // the caller must read the error code from paramPackage.
            if (preLoadErrorCode !== ErrorCode.kErrorNone) {
                paramPackage.setParam("package::error_code", preLoadErrorCode.value())
                (taskCallback as TaskCallback?)?.onTaskFailed(taskConfig, preLoadErrorCode.value(), "preLoad engine fail")
            }
        }

        Trace.endSection()
        return engineUnit
    }
}
