/*
 * Routes task requests to the engine or plugin driver by unit type and reports a start and an end
 * statistic for each request on a background scope. It also answers queries about installed units
 * by packing install-config and installer data into Bundles, and passes driver lifecycle events on
 * to registered callbacks. Collaborators are resolved lazily through Koin, except the installer,
 * which the driver bus needs at construction. One-time setup runs inside setDebugMode, which every
 * getUnitForTask call invokes first: once the configuration initializes, it starts the installer
 * and wires one relay callback into both drivers.
 */
package com.oplus.aiunit.urt.core

import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.Trace
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.aiunit.base.utils.DirectoryPermissionHelper
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.aiunit.unit.data.IRensaLia
import com.oplus.aiunit.urt.base.BaseUnit
import com.oplus.aiunit.urt.base.UnitInstaller
import dump.registry.DumpTag
import install.info.UnitInstalledInfo
import java.io.File
import java.io.PrintWriter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import app.report.StatisticListener
import app.stats.OaxRunningStats
import app.unit.schedule.TaskCallback
import app.unit.schedule.IUnitManager

/**
 * context is used only for the process-name lookup in dumpInfo and for the directory-permission
 * calls in buildInstallInfoBundle.
 */
internal class UnitManager(val context: Context) : IUnitManager, IDumpInfo,
    KoinComponent {

    companion object {

        /**
         * canonicalPath resolves symlinks and "." or ".." segments but can throw; on failure the
         * absolute path is returned instead, which keeps those segments unresolved.
         */
        private fun getRealPath(file: File): String {
            return runCatching { file.canonicalPath }.getOrElse { e ->
                LogUtil.warnWithThrowable("UnitManager", "getRealPath: failed to get canonical path, fallback to absolute path", e)
                file.absolutePath
            }
        }

        /**
         * Returns null for a missing, unreadable or directory path, and also when opening throws.
         * The returns inside the block leave the whole function because runCatching is inline.
         */
        private fun getUnitFileDescriptor(filePath: String): ParcelFileDescriptor? {
            return runCatching {
                val file = File(filePath)
                if (!file.exists() || !file.canRead()) {
                    LogUtil.warnSanitized("UnitManager", "getUnitFileDescriptor: file not exists or not readable: $filePath")
                    return null
                }

                if (file.isDirectory) {
                    LogUtil.warnSanitized("UnitManager", "getUnitFileDescriptor: path is a directory: $filePath")
                    return null
                }

                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }.onFailure { e ->
                LogUtil.errorWithThrowable("UnitManager", "getUnitFileDescriptor", e)
            }.getOrNull()
        }

        /**
         * Shared by getUnitInfo, getUnitConfig and getUnitStatus, so all three expose the same id,
         * name, type and disabled keys taken from the install config.
         */
        private fun putConfigToBundle(installFile: IUnitInstallConfig, bundle: Bundle) {
            bundle.putInt("plugin_id", installFile.unitId)
            bundle.putString("plugin_name", installFile.unitName)
            bundle.putString("unit_type", installFile.unitType)
            bundle.putBoolean("plugin_disable", installFile.disabled)
        }

        /**
         * The first call resolves SystemStateProvider through Koin. Later calls reuse the same
         * instance.
         */
        private fun UnitManager.drateLinOf(): SystemStateProvider = drateLinLazy.value
    }

    /**
     * Volatile so that the unlocked first check in setDebugMode sees the true value written inside
     * the synchronized block.
     */
    @Volatile
    private var initialized: Boolean = false
    /**
     * driverBus is built in a property initializer that calls getInstaller(), so this field must
     * stay declared above it. That call also means the installer is resolved while the manager is
     * being constructed.
     */
    private val installerLazy: Lazy<UnitInstaller> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<UnitInstaller>() }

    fun getInstaller(): UnitInstaller {
        return installerLazy.value
    }

    // ============================= Driver ==============================

    private val driverBus = DriverBus(getInstaller())
    private val orangeWrapperLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<OrangeWrapper>() }
    private val statsReporterLazy =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<StatisticListener>() }
    private val drateLinLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<SystemStateProvider>() }
    private val configManagerLazy =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<IUnitConfigManager>() }

    // ============================= Callback ==============================

    private val callbacks = CopyOnWriteArrayList<TaskCallback>()

    /**
     * Created only when setDebugMode succeeds. The single instance is then shared by both drivers,
     * so every driver event reaches the same callbacks list.
     */
    private val innerCallbackLazy = lazy { InnerUnitCallback(this@UnitManager) }

    /**
     * A callback that is already registered is not added again, so each one receives each event
     * once. The list is copy-on-write, so events being forwarded at the same moment iterate a
     * stable snapshot.
     */
    override fun registerCallback(callback: TaskCallback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback)
    }

    /**
     * Only removes the given object from callbacks. Nothing happens if it was never registered.
     */
    override fun setClientManager(callback: ClientManager) {
        callbacks.remove(callback)
    }

    // ============================= Drive ==============================

    override fun getUnitForTask(taskConfig: OapTaskConfig): IRensaLia? {
        // The trace section is closed just before the return, so traces show the time for the
        // whole drive, including dispatch.
        Trace.beginSection("unit_drive")
        LogUtil.debug("UnitManager", "drive taskConfig:$taskConfig")
        // Performs the lazy one-time setup on the first drive. Once it has succeeded, this returns
        // at once.
        setDebugMode(false)

        var ret: IRensaLia? = null

        val guid = taskConfig.runningConfig
        // A request without a package name is reported with an empty caller.
        val clientName = taskConfig.paramPackage.getParamStr("package::package_name") ?: ""
        // The start time is used by the end event to compute the duration.
        val time = System.currentTimeMillis()

        // The start event has eventType 1 and duration 0. It runs on the background scope, so
        // sampling the stats listener and the system state does not delay the drive. Temperature,
        // battery and memory are read when the coroutine runs, not at this line.
        DefaultThreadScope.DEFAULT.launch {
            statsReporterLazy.value.onStatistic(OaxRunningStats(
                oaxID = guid.unitId,
                oaxVersion = guid.unitVersion.toLong(),
                caller = clientName,
                Process.myProcessName(),
                event = 0,
                eventType = 1,
                duration = 0L,
                errorCode = 0,
                temperature = drateLinOf().getTemperature() ?: 0f,
                battery = drateLinOf().getBatteryState().second.toFloat().toInt(),
                memory = drateLinOf().getAvailableMemory()
            ))
        }

        val driver = driverBus
        val unitName = guid.unitName
        // OAP and OAA share the engine driver and PLUGIN uses the plugin driver. DETECTOR and any
        // unmatched type only log and produce null.
        val unitType = UnitType.find(guid.unitType)
        // An exception from a driver is logged and ret stays null. The caller therefore gets null
        // for a failed drive and for an unsupported type alike.
        runCatching {
            when (unitType) {
                UnitType.OAP, UnitType.OAA -> driver.engineDriver.driveUnit(taskConfig)
                UnitType.PLUGIN -> driver.pluginDriver.execute(taskConfig)
                UnitType.DETECTOR -> {
                    LogUtil.warn("DriverBus", "drive unit[$unitName] but no cloud driver!")
                    null
                }
                else -> {
                    LogUtil.error("DriverBus", "drive unit[$unitName] but no matched config!")
                    null
                }
            }
        }.onSuccess {
            ret = it
        }.onFailure {
            LogUtil.error("DriverBus", "drive unit[$unitName] error :${it.message}")
        }

        // Read after the drive, so the end event carries whatever error code the param package
        // holds once the driver has returned.
        val resultCode: Int = taskConfig.paramPackage.getParamInt("package::error_code")

        // The end event has eventType 2. Its duration is computed inside the coroutine, so it
        // includes dispatch delay. For example, starting at 1000 ms and running at 1250 ms reports
        // 250.
        DefaultThreadScope.DEFAULT.launch {
            statsReporterLazy.value.onStatistic(OaxRunningStats(
                oaxID = guid.unitId,
                oaxVersion = guid.unitVersion.toLong(),
                caller = clientName,
                Process.myProcessName(),
                event = 0,
                eventType = 2,
                duration = System.currentTimeMillis() - time,
                errorCode = resultCode,
                temperature = drateLinOf().getTemperature() ?: 0f,
                battery = drateLinOf().getBatteryState().second.toFloat().toInt(),
                memory = drateLinOf().getAvailableMemory()
            ))
        }
        Trace.endSection()
        return ret
    }

    // ============================= Unit ==============================

    private inner class InnerUnitCallback(private val manager: UnitManager) : TaskCallback {
        /**
         * Each relay method logs, then calls the same method on every registered callback in
         * registration order.
         */
        override fun onTaskStateChanged(taskConfig: OapTaskConfig, removed: Boolean) {
            LogUtil.info("UnitManager", "onDestroy: ${taskConfig.runningConfig.unitName}, removed = $removed")
            manager.callbacks.forEach { it.onTaskStateChanged(taskConfig, removed) }
        }

        override fun onTaskFailed(taskConfig: OapTaskConfig, retCode: Int, errorMsg: String?) {
            LogUtil.warn("UnitManager", "onFail: ${taskConfig.runningConfig.unitName}, err = $retCode, msg = $errorMsg")
            manager.callbacks.forEach { it.onTaskFailed(taskConfig, retCode, errorMsg) }
        }

        override fun onUnitAttached(unit: BaseUnit, taskConfig: OapTaskConfig) {
            LogUtil.info("UnitManager", "onCreate: ${taskConfig.runningConfig.unitName}")
            manager.callbacks.forEach { it.onUnitAttached(unit, taskConfig) }
        }

        /**
         * Consults every callback without stopping early and returns true only if all agree. With
         * no callbacks registered it returns true.
         */
        override fun isTaskReady(taskConfig: OapTaskConfig): Boolean {
            var canRemoved = true
            manager.callbacks.forEach {
                if (!it.isTaskReady(taskConfig)) canRemoved = false
            }
            LogUtil.info("UnitManager", "canRemoveWhenDestroy: ${taskConfig.runningConfig.unitName}, canRemoved = $canRemoved")
            return canRemoved
        }
    }

    /**
     * For each active engine unit and each loaded plugin unit, the installer destroys that id and
     * version first, then the owning driver is told through onStatusChanged.
     */
    override fun clearUnits() {
        LogUtil.info("UnitManager", "destroyAll")
        val engineDriver = driverBus.engineDriver
        val activeUnits = engineDriver.activeUnitMap
        LogUtil.info("EngineDriver", "destroyAll, activeUnits:${activeUnits.keys}")
        for ((_, unit) in activeUnits) {
            val runningConfig = unit.runningConfig
            getInstaller().destroy(runningConfig.unitId, runningConfig.unitVersion)
            engineDriver.onStatusChanged(runningConfig.unitId, runningConfig.unitVersion)
        }
        val pluginDriver = driverBus.pluginDriver
        for ((_, unit) in pluginDriver.units) {
            val runningConfig = unit.runningConfig
            getInstaller().destroy(runningConfig.unitId, runningConfig.unitVersion)
            pluginDriver.onStatusChanged(runningConfig.unitId, runningConfig.unitVersion)
        }
    }

    /**
     * Checks only the units the drivers currently hold, unlike isInstalled below, which asks the
     * installer.
     */
    override fun isUnitInstalled(unitId: Int): Boolean {
        return driverBus.pluginDriver.hasUnit(unitId) || driverBus.engineDriver.containsUnit(unitId)
    }

    override fun isInstalled(unitId: Int): Boolean {
        return getInstaller().isInstalled(unitId)
    }

    /**
     * A plugin unit with this id takes precedence over an active engine unit with the same id.
     */
    override fun getUnit(unitId: Int): IRensaLia? {
        return driverBus.pluginDriver.units[unitId] ?: driverBus.engineDriver.activeUnitMap[unitId]
    }

    /**
     * An unknown id yields a bundle holding only the not-found error code. Otherwise the installed
     * version is stored under two keys, then the config fields are added.
     */
    override fun getUnitInfo(unitId: Int): Bundle {
        val targetInstallConfig = configManagerLazy.value.queryUnitInstallConfig(unitId)
        if (targetInstallConfig == null) {
            val bundle = Bundle()
            LogUtil.warn("UnitManager", "getInstalledUnitVersion: unit not found for $unitId")
            bundle.putInt("package::error_code", ErrorCode.kErrorUnitNotFound.value())
            return bundle
        }

        val version = getInstaller().getInstalledVersion(unitId)
        LogUtil.info("UnitManager", "getInstalledUnitVersion: unitId = $unitId, version = $version")

        val bundle = Bundle()
        bundle.putInt("ai::key::installed_plugin_version", version)
        bundle.putInt("plugin_version", version)
        putConfigToBundle(targetInstallConfig, bundle)

        return bundle
    }

    /**
     * Same result as getUnitInfo, but the unit is found by name and its id is taken from the
     * install config.
     */
    override fun getUnitConfig(unitName: String): Bundle {
        val targetInstallConfig = configManagerLazy.value.queryUnitInstallConfig(unitName)
        if (targetInstallConfig == null) {
            val bundle = Bundle()
            LogUtil.warn("UnitManager", "getInstalledUnitVersion: unit not found for $unitName")
            bundle.putInt("package::error_code", ErrorCode.kErrorUnitNotFound.value())
            return bundle
        }

        val unitId = targetInstallConfig.unitId
        val version = getInstaller().getInstalledVersion(unitId)
        LogUtil.info("UnitManager", "getInstalledUnitVersion: unitId = $unitId, version = $version")

        val bundle = Bundle()
        bundle.putInt("ai::key::installed_plugin_version", version)
        bundle.putInt("plugin_version", version)
        putConfigToBundle(targetInstallConfig, bundle)

        return bundle
    }

    /**
     * After resolving the name, getUnitStatus looks up the config again by id and builds the full
     * status.
     */
    override fun queryUnitInfo(unitName: String): Bundle {
        val targetInstallConfig = configManagerLazy.value.queryUnitInstallConfig(unitName)
        if (targetInstallConfig == null) {
            val bundle = Bundle()
            LogUtil.warn("UnitManager", "getInstalledUnitInfo: unit not found for $unitName")
            bundle.putInt("package::error_code", ErrorCode.kErrorUnitNotFound.value())
            return bundle
        }

        return getUnitStatus(targetInstallConfig.unitId)
    }

    /**
     * Finds the unit's file in three steps. First it tries the file named by info.name inside the
     * install dir, then info.installPath, and last it opens every readable file in the install
     * dir. Whichever step applies adds a path and descriptor, or a name-to-descriptor map, to the
     * common version, dir, type, state, size and hash keys.
     */
    fun buildInstallInfoBundle(info: UnitInstalledInfo): Bundle {

        val unitId = info.id
        val version = info.version
        val installDirName = info.subInstallDir

        val installDir = getInstaller().getInstalledDir(unitId, version, installDirName)
        LogUtil.infoSanitized(
            "UnitManager",
            "buildInstallInfoBundle: unitId = $unitId, installDir = $installDir"
        )

        // For example, name "OAP/model.bin" with sub dir "OAP" gives "model.bin". A name without
        // that prefix is kept unchanged.
        val unitName = info.name
            .removePrefix("$installDirName/")

        val bundle = Bundle()
        bundle.putInt("plugin_version", version)
        bundle.putString("plugin_src_dir", installDir)
        bundle.putString("plugin_sub_dir", installDirName)
        bundle.putString("plugin_filename", unitName)
        bundle.putString("plugin_type", info.type)
        bundle.putInt("plugin_state", info.state)
        bundle.putLong("plugin_size", info.size)
        bundle.putString("plugin_hash", info.hash)
        bundle.putBoolean("uninstall_old_version", info.autoUninstall)

        val installFile = File(installDir, unitName)
        if (installFile.exists()) {

            val installPath = getRealPath(installFile)
            LogUtil.infoSanitized(
                "UnitManager",
                "buildInstallInfoBundle: installFile exist = $installFile, realPath = $installPath"
            )

            bundle.putString("plugin_src_path", installPath)
            val targetFileDescriptor = getUnitFileDescriptor(installPath)
            // The descriptor can be null if opening failed, and null is then stored under the key.
            bundle.putParcelable("plugin_file_descriptor", targetFileDescriptor)

        } else {
            val installPath = info.installPath
            // Only reached when the file under the install dir is missing. The recorded
            // installPath is tried next.
            if (File(installPath).exists()) {

                val realPath = getRealPath(File(installPath))
                LogUtil.infoSanitized(
                    "UnitManager",
                    "buildInstallInfoBundle: installPath exist = $installPath, realPath = $realPath"
                )

                bundle.putString("plugin_src_path", realPath)
                val targetFileDescriptor = getUnitFileDescriptor(realPath)
                bundle.putParcelable("plugin_file_descriptor", targetFileDescriptor)
            } else {
                // This fallback is used when neither candidate path exists. It maps each file name
                // to its own read-only descriptor.
                val fileDescriptorsMap = hashMapOf<String, ParcelFileDescriptor>()
                runCatching {
                    val directory = File(installDir)
                    
                    if (!directory.exists() || !directory.canRead()) {
                        LogUtil.warnSanitized(
                            "UnitManager",
                            "getUnitFileDescriptors: path not exists or not readable: $installDir"
                        )
                    } else if (!directory.isDirectory) {
                        LogUtil.warnSanitized(
                            "UnitManager",
                            "getUnitFileDescriptors: path is not a directory: $installDir"
                        )
                    } else {
                        // listFiles returns null on an I/O error, and then no files are opened.
                        // Subdirectories and unreadable entries are skipped, and a file that fails
                        // to open is logged and left out.
                        val files = directory.listFiles()
                        files?.forEach { file ->
                            if (file.isFile && file.canRead()) {
                                runCatching {
                                    val fileDescriptor = ParcelFileDescriptor.open(
                                        file,
                                        ParcelFileDescriptor.MODE_READ_ONLY
                                    )
                                    fileDescriptorsMap[file.name] = fileDescriptor
                                }.onFailure { e ->
                                    LogUtil.errorSanitizedWithThrowable(
                                        "UnitManager",
                                        "getUnitFileDescriptors: failed to open file ${file.absolutePath}",
                                        e
                                    )
                                }
                            }
                        }

                        LogUtil.debugSanitized(
                            "UnitManager",
                            "getUnitFileDescriptors: found ${fileDescriptorsMap.size} files in directory: $installDir"
                        )
                    }
                }.onFailure { e ->
                    LogUtil.errorWithThrowable("UnitManager", "getUnitFileDescriptors", e)
                    // If the scan itself throws, the descriptors opened so far are closed and
                    // dropped, so the bundle gets none.
                    fileDescriptorsMap.forEach { (fileName, fileDescriptor) ->
                        runCatching {
                            fileDescriptor.close()
                        }.onFailure { closeException ->
                            LogUtil.errorWithThrowable("UnitManager", "getUnitFileDescriptors: failed to close descriptor for $fileName", closeException)
                        }
                    }
                    fileDescriptorsMap.clear()
                }

                // The map key is present only when at least one file was opened.
                if (fileDescriptorsMap.isNotEmpty()) {
                    bundle.putSerializable("plugin_file_descriptors", fileDescriptorsMap)
                } else {
                    LogUtil.warn("UnitManager", "buildInstallInfoBundle: no files found in directory: $installDir")
                }

            }
        }

        // The permission target is chosen from the sub dir name. A failure or an unknown type is
        // only logged and does not change the returned bundle.
        runCatching {
            val unitType = UnitType.find(installDirName)
            
            when (unitType) {
                UnitType.PLUGIN -> DirectoryPermissionHelper.setUnitDirPermissions(context, "Plugin", unitId.toString())
                UnitType.OAP -> DirectoryPermissionHelper.setUnitDirPermissions(context, "OAP", unitId.toString())
                UnitType.OAA -> DirectoryPermissionHelper.setUnitDirPermissions(context, "OAA", unitId.toString())
                UnitType.DETECTOR -> DirectoryPermissionHelper.setUnitDirPermissions(context, "Detector", unitId.toString())
                UnitType.ENGINE -> DirectoryPermissionHelper.setUnitDirPermissions(context, "Engine", unitId.toString())
                else -> LogUtil.error("UnitManager", "Unknown unit type: $installDirName")
            }

            LogUtil.info("UnitManager", "Directory permissions set for $installDirName request: unitId=$unitId")
        }.onFailure { e ->
            LogUtil.errorWithThrowable("UnitManager", "Failed to set directory permissions for plugin request", e)
        }

        return bundle

    }

    /**
     * Builds one of three results. A unit with no config gets only the not-found code. A unit with
     * a config but nothing installed gets the not-installed code plus the config. Otherwise it
     * gets the full install bundle, the config fields and the child details.
     */
    override fun getUnitStatus(unitId: Int): Bundle {
        val targetInstallConfig = configManagerLazy.value.queryUnitInstallConfig(unitId)
        if (targetInstallConfig == null) {
            val bundle = Bundle()
            LogUtil.warn("UnitManager", "getInstalledUnitInfo: unit not found for $unitId")
            bundle.putInt("package::error_code", ErrorCode.kErrorUnitNotFound.value())
            return bundle
        }

        val installInfo = getInstaller().getInstalledInfo(unitId)
        if (installInfo == null) {
            val bundle = Bundle()
            LogUtil.warn("UnitManager", "getInstalledUnitInfo: unit not install for $unitId")
            bundle.putInt("package::error_code", ErrorCode.kErrorDetectNotInstalled.value())
            putConfigToBundle(targetInstallConfig, bundle)
            return bundle
        }

        val bundle = buildInstallInfoBundle(installInfo)
        putConfigToBundle(targetInstallConfig, bundle)

        val childList = ArrayList<Bundle>()

        // Each child id listed in the config is looked up in the installer separately. Uninstalled
        // children are logged and skipped.
        targetInstallConfig.children.forEach {
            val id = it.toInt()
            val info = getInstaller().getInstalledInfo(id)
            if (info != null) {
                val infoBundle = buildInstallInfoBundle(info)

                // The child's name is the second dash-separated segment, so "a-b-c" gives "b". A
                // name without a dash is used whole.
                val fullName = info.name
                val delimiter = "-"
                val segments = fullName.split(delimiter)
                val configName = if (segments.size > 1) {
                    segments[1]
                } else {
                    fullName
                }

                infoBundle.putInt("plugin_id", info.id)
                infoBundle.putString("plugin_name", configName)
                // A child's unit_type comes from its install sub dir, not from a config entry.
                infoBundle.putString("unit_type", info.subInstallDir)
                childList.add(infoBundle)
            } else {
                LogUtil.warn("UnitManager", "getInstalledUnitInfo: child $id not installed")
            }
        }

        // children_info appears only if at least one child is installed. children_id lists every
        // configured child, installed or not.
        if (childList.isNotEmpty()) {
            bundle.putParcelableArrayList("children_info", ArrayList(childList))
        }

        if (targetInstallConfig.children.isNotEmpty()) {
            bundle.putIntegerArrayList("children_id", ArrayList(targetInstallConfig.children))
        }

        return bundle
    }

    /**
     * Unlike isUnitInstalled, an engine unit counts here only if the engine driver reports it
     * active.
     */
    override fun isUnitRunning(unitId: Int): Boolean {
        return driverBus.pluginDriver.hasUnit(unitId) || driverBus.engineDriver.isUnitActive(unitId)
    }

    /**
     * Forwards the id and state unchanged to the installer's uninstallBelow.
     */
    override fun setUnitState(unitId: Int, state: Int) {
        getInstaller().uninstallBelow(unitId, state)
    }

    // ============================= Orange ==============================

    override fun setDebugMode(debug: Boolean) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            if (orangeWrapperLazy.value.initOrangeConfig(debug)) {
                LogUtil.debug("UnitManager", "initOrange success")
                getInstaller().init()
                val callback = innerCallbackLazy.value
                driverBus.pluginDriver.taskCallback = callback
                driverBus.engineDriver.taskCallback = callback
                initialized = true
            } else {
                LogUtil.debug("UnitManager", "initOrange failed")
            }
        }
    }

    /**
     * Returns false as soon as any loaded plugin unit or active engine unit is not idle. With no
     * units loaded it returns true.
     */
    override fun isReady(): Boolean {
        for ((_, unit) in driverBus.pluginDriver.units) {
            if (!unit.isIdle) return false
        }
        for ((_, unit) in driverBus.engineDriver.activeUnitMap) {
            if (!unit.isIdle) return false
        }
        return true
    }

    /**
     * filter and map build a new list of id and version pairs first. The destroy and notify calls
     * then run over that list instead of the live units map.
     */
    override fun initialize() {
        // destroy the plugin units that the plugin driver allows to destroy
        val pluginDriver = driverBus.pluginDriver
        pluginDriver.units
            .filter { pluginDriver.canDestroy(it.value.taskConfig) }
            .map { it.key to it.value.runningConfig.unitVersion }
            .forEach { (unitId, unitVersion) ->
                getInstaller().destroy(unitId, unitVersion)
                pluginDriver.onStatusChanged(unitId, unitVersion)
            }
    }

    /**
     * Delegates directly, and the installer's result code is returned unchanged.
     */
    override fun installUnit(id: String, installInfo: Int, file: File, type: String): Int {
        val installManager = getInstaller()
        return installManager.processInstall(id, installInfo, file, type)
    }

    /**
     * The client is removed from the engine driver first, then from the plugin driver.
     */
    override fun destroy(clientId: String) {
        LogUtil.info("UnitManager", "destroy $clientId")
        driverBus.engineDriver.destroyClient(clientId)
        driverBus.pluginDriver.closeClient(clientId)
    }

    /**
     * The cast throws if the writer is not an IndentingPrintWriter. The output is a single line:
     * process name (or "Unknown"), class name, pid, then the names of active engine units followed
     * by plugin units.
     */
    override fun dumpInfo(dumpTag: DumpTag, writer: PrintWriter) {
        writer as IndentingPrintWriter
        val myPid = Process.myPid()
        val myProcessName = ProcessUtil.getProcessName(context, myPid)
            ?: "Unknown"

        val allData = driverBus.engineDriver.activeUnitMap.values.toList() +
                driverBus.pluginDriver.units.values.toList()
        val instalEngineName = allData.map {
            it.name
        }

        writer.println(
            "$myProcessName (class=${UnitManager::class.java.simpleName}, pid=$myPid) -> [${instalEngineName.joinToString(", ")}]"
        )
    }

    /**
     * Delegates to the installer, whose Triple gives a success flag, an error code and an optional
     * message.
     */
    override fun checkInstall(installConfig: IUnitInstallConfig): Triple<Boolean, ErrorCode, String?> {

        return getInstaller().install(installConfig)

    }

}
