/*
 * Implements unit-level installation and cleanup on top of abstract per-unit primitives that
 * subclasses supply, such as registered, zip, APK and custom installs, uninstalls and launches.
 * `install` picks a flow by unit type. Each flow installs the main package through
 * `installRegistered`, checks its manifest, then installs required dependencies, stopping at the
 * first failure, and optional ones best effort. `init`, the cleanse methods and `processUninstall`
 * use the injected config manager to decide what to preinstall or remove. `processInstall` sends a
 * downloaded file to the right primitive, or unpacks a batch archive entry by entry, and on
 * success records the unit in the config manager.
 */
package com.oplus.aiunit.urt.base

import android.content.Context
import android.os.Trace
import androidx.annotation.Keep
import rensalia.install.AlgoFileInstaller
import rensalia.orange.api.InstallManager
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.InstallThreadScope
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.configuration.data.AssetInstallConfig
import com.oplus.rensalia.configuration.data.DetectorInstallConfig
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.configuration.data.OapInstallConfig
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.oap2.ApkUtils
import com.oplus.rensalia.configuration.oap2.Oap2Utils
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.delegate.IdVersionPair
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.rensalia.orange.data.ResType
import download.DownloadManagerService
import install.info.UnitInstalledInfo
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.java.KoinJavaComponent
import java.io.File
import java.io.FileReader
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

/**
 * Subclasses get the Context used for every filesDir-based path. The collaborators are resolved
 * lazily through Koin. `configManager` is nullable, and every use of it here goes through `?.`, so
 * a missing manager turns queries into no-ops.
 */
@Keep
abstract class UnitInstaller(val context: Context) : KoinComponent {
    /**
     * Used here only to delete trash files at the end of `cleanseOldVersionAndDisableUnits`.
     */
    private val orangeManager: InstallManager by inject()
    val configManager: IUnitConfigManager? by KoinJavaComponent.inject(IUnitConfigManager::class.java)
    /**
     * Used here only to reset download task state for legacy units.
     */
    private val downloadManager: DownloadManagerService by inject()

    /**
     * A concurrent map, so callbacks can be registered from different threads without extra
     * locking.
     */
    var statusManagerMap: MutableMap<String, UnitStatusCallback> = ConcurrentHashMap()

    /**
     * A second registration under the same tag replaces the earlier callback.
     */
    fun addStatusManager(tag: String, statusManager: UnitStatusCallback) {
        this.statusManagerMap[tag] = statusManager
    }

    abstract fun getSupportIds(): List<Int>
    abstract fun getRegisteredVersion(id: Int): Int
    /**
     * `isInstalled` treats any value above 0 as installed, so implementations must return 0 or
     * less for a unit with nothing installed.
     */
    abstract fun getInstalledVersion(id: Int): Int
    abstract fun getAllInstalledVersion(id: Int): List<Int>
    /**
     * `preInstall` passes `autoDeleteZip = false` for children whose last configuration has schema
     * major 3 or higher and that are a plugin inside the APK.
     */
    abstract fun installRegisteredAsync(id: Int, autoDeleteZip: Boolean = true)
    /**
     * Returns the install directory. A null result counts as failure for detectors, OAPs and
     * required dependencies. The plugin path ignores the result and checks `isInstalled` instead.
     */
    abstract fun installRegistered(id: Int): File?
    abstract fun installZip(unitId: String, version: Int, sourceFile: File, subDir: String): Int
    /**
     * Like the other install primitives, returns 0 on success. `processInstall` relies on 0 to
     * decide whether to update the installed config.
     */
    abstract fun installApk(
        unitId: String,
        version: Int,
        sourceFile: File,
        autoDeleteZip: Boolean = true
    ): Int
    /**
     * `processInstall` passes the unit type string positionally as `subDir`.
     */
    abstract fun installCustom(
        unitId: String,
        version: Int,
        sourceFile: File,
        type: ResType = ResType.OAP2,
        subDir: String,
        autoDeleteZip: Boolean = true,
        unzipDirList: List<String> = emptyList(),
        schemaVersion: Pair<Int, Int> = Pair(1, 0)
    ): Int
    abstract fun getInstalledInfo(id: Int): UnitInstalledInfo?
    abstract fun uninstall(id: Int, version: Int)
    /**
     * `cleanseOldVersionAndDisableUnits` calls this with -1 for every supported id.
     */
    abstract fun uninstallBelow(id: Int, version: Int)
    abstract fun destroy(id: Int, version: Int)

    /**
     * `preInstall` reads `schemaVersion` and `sourcePath` from the result to decide whether a
     * child's zip must be kept.
     */
    abstract fun getLastConfiguration(id: Int): InstallConfiguration?
    abstract fun batchUninstall(configList: List<IUnitInstallConfig>)

    /**
     * The launch methods and `register` declare InterruptedException, so Java callers must handle
     * interruption explicitly.
     */
    @Throws(InterruptedException::class)
    abstract fun launchEngine(id: Int): ResInstance?

    @Throws(InterruptedException::class)
    abstract fun launchPlugin(id: Int): Pair<IAIPlugin?, Int>

    /**
     * This overload returns only the plugin. The single-argument form also returns an Int with it.
     */
    @Throws(InterruptedException::class)
    abstract fun launchPlugin(id: Int, version: Int): IAIPlugin?

    @Throws(InterruptedException::class)
    abstract fun register(filePath: String, config: ResConfig, scheme: String = SOURCE_SCHEME_STORAGE, overwrite: Boolean = false): Int


    /**
     * Returns (success, error code, message). The message is null only on success. The branches
     * return different codes per failing step, so callers can tell whether the main package, the
     * config type or a dependency failed.
     */
    fun install(installConfig: IUnitInstallConfig): Triple<Boolean, ErrorCode, String?> {
        val type = installConfig.unitType
        val name = installConfig.unitName
        val id = installConfig.unitId
        Trace.beginSection("install-$name-$id")
        // `when (true)` takes the first predicate that holds, in order: detector, OAP, plugin. A
        // type matching several checks therefore follows the detector path.
        val ret: Triple<Boolean, ErrorCode, String?> = when (true) {
            UnitType.isDetector(type) -> {
                if (!installDetector(id)) {
                    LogUtil.d(TAG, "install $name failed for detector install failed.")
                    Triple(false, ErrorCode.kErrorDetectorNotFound, "detector install failed")
                } else if (installConfig !is DetectorInstallConfig) {
                    LogUtil.d(TAG, "install $name failed for detector config invalid.")
                    Triple(false, ErrorCode.kErrorConfigInvalid, "detector install failed")
                } else if (!installEnginesForDetector(installConfig)) {
                    LogUtil.d(TAG, "install $name failed for engines install failed.")
                    Triple(false, ErrorCode.kErrorEngineNotFound, "engines install failed")
                } else {
                    Triple(true, ErrorCode.kErrorNone, null)
                }
            }
            UnitType.isOap(type) -> {
                if (!installOap(id)) {
                    LogUtil.d(TAG, "install $name failed for oap install failed.")
                    Triple(false, ErrorCode.kErrorDetectorNotFound, "oap install failed")
                } else if (installConfig !is OapInstallConfig) {
                    LogUtil.d(TAG, "install $name failed for oap config invalid.")
                    Triple(false, ErrorCode.kErrorConfigInvalid, "oap install failed")
                } else if (!installOaasForOap(installConfig)) {
                    LogUtil.d(TAG, "install $name failed for oaas install failed.")
                    Triple(false, ErrorCode.kErrorEngineNotFound, "oaas install failed")
                } else {
                    Triple(true, ErrorCode.kErrorNone, null)
                }
            }
            // Plugins have no dependency list, so only the package itself is installed and
            // checked.
            UnitType.isPlugin(type) -> {
                if (!installPlugin(id)) {
                    LogUtil.d(TAG, "install $name failed for plugin install failed.")
                    Triple(false, ErrorCode.kErrorPluginNotFound, "plugin install failed")
                } else {
                    Triple(true, ErrorCode.kErrorNone, null)
                }
            }
            else -> {
                // Any other unit type installs nothing and reports failure.
                LogUtil.d(TAG, "install $name unsupported unit type $type")
                Triple(false, ErrorCode.kErrorPluginLoadFailed, "unit install failed")
            }
        }
        Trace.endSection()
        return ret
    }

    /**
     * Returns at once. The outcome is only logged inside the coroutine on
     * `InstallThreadScope.INSTALL`, so callers that need the result must use `install` directly.
     */
    fun installAsync(installConfig: IUnitInstallConfig) {
        InstallThreadScope.INSTALL.launch {
            val name = installConfig.unitName
            val id = installConfig.unitId
            Trace.beginSection("installAsync-$name-$id")
            val (result, errCode, errMsg) = install(installConfig)
            if (!result) {
                LogUtil.d(TAG, "installAsync $name failed for $errMsg (err=${errCode.value()}).")
            }
            // Logged after the install has finished, whatever the result.
            LogUtil.i(TAG, "installAsync scheduled installation for ${installConfig.unitName}")
            Trace.endSection()
        }
    }

    /**
     * A detector counts as installed only if its directory holds a regular manifest file. When the
     * manifest is missing, the currently installed version is uninstalled, so no manifest-less
     * detector stays behind.
     */
    private fun installDetector(detectorId: Int): Boolean {
        val detectorDir = installRegistered(detectorId)
        if (detectorDir == null) {
            LogUtil.d(TAG, "installDetector $detectorId detectorDir = null.")
            return false
        }
        // Inside `with`, `exists()` and `isFile` refer to the manifest File.
        with(File(detectorDir, DETECTOR_MANIFEST_FILE)) {
            if (exists().not() || isFile.not()) {
                LogUtil.d(TAG, "installDetector $detectorId manifestFile invalid.")
                val version = getInstalledVersion(detectorId)
                uninstall(detectorId, version)
                return false
            }
        }
        return true
    }

    /**
     * `return false` inside the inline `forEach` returns from the whole method. For engines [a, b,
     * c], if b fails, c is never tried and no optional engine is installed. Optional engines are
     * then installed with their results ignored, so they never cause failure.
     */
    private fun installEnginesForDetector(config: DetectorInstallConfig): Boolean {
        config.engines.forEach() {
            if (installRegistered(it) == null) {
                return false
            }
        }
        config.optEngines.forEach() {
            installRegistered(it)
        }
        return true
    }

    /**
     * Same rule as the detector engines: required `oaa` entries stop at the first null, and
     * `optOaa` entries are best effort.
     */
    private fun installOaasForOap(config: OapInstallConfig): Boolean {
        config.oaa.forEach() {
            if (installRegistered(it) == null) {
                return false
            }
        }
        config.optOaa.forEach() {
            installRegistered(it)
        }
        return true
    }

    /**
     * Checks the same manifest file name as detectors. Unlike `installDetector`, an invalid
     * manifest here only reports failure and leaves the installed files in place.
     */
    private fun installOap(id: Int): Boolean {
        val dir = installRegistered(id)
        if (dir == null) {
            LogUtil.d(TAG, "install oap $id pipelineDir = null.")
            return false
        }
        val manifestFile = File(dir, DETECTOR_MANIFEST_FILE)
        if (manifestFile.exists().not() || manifestFile.isFile.not()) {
            LogUtil.d(TAG, "install oap $id manifestFile invalid.")
            return false
        }
        return true
    }

    /**
     * The returned directory is ignored. Success means `getInstalledVersion` is above 0
     * afterwards, which includes a version that was already installed before.
     */
    private fun installPlugin(id: Int): Boolean {
        installRegistered(id)
        return isInstalled(id)
    }

    /**
     * False when there is no config manager or no config for the id.
     */
    fun isPlugin(id: Int): Boolean {
        val config = configManager?.queryUnitInstallConfig(id)
        return config != null && config.isPlugin()
    }

    /**
     * Only assets flagged `preinstall` are looked at. Plugins are reinstalled only when the
     * registered asset version is newer, and `force` does not apply to them. Detectors and OAPs
     * are reinstalled when newer or when forced. Other unit types are skipped.
     */
    private fun preInstall(routeList: List<AssetInstallConfig>, force: Boolean) {
        LogUtil.debug(TAG, "preInstall start force = $force")

        val preinstallList = routeList.filter {
            it.preinstall
        }

        preinstallList.forEach { asset ->
            val currentVersion = getInstalledVersion(asset.unitId)
            if (UnitType.isPlugin(asset.unitType)) {
                LogUtil.debug(TAG, "preInstall ${asset.unitType} ${asset.unitId} ? " +
                        "${asset.unitVersion} > $currentVersion")
                // For example, asset version 5 against installed 3 queues an install. Installed 5
                // queues nothing.
                if (asset.unitVersion > currentVersion) {
                    installRegisteredAsync(asset.unitId)
                }
            } else if (UnitType.isDetector(asset.unitType) || UnitType.isOap(asset.unitType)) {
                LogUtil.debug(TAG, "preInstall detector/oap ${asset.unitType} ${asset.unitId} ? " +
                        "${asset.unitVersion} > $currentVersion")
                if (asset.unitVersion > currentVersion || force) {
                    installRegisteredAsync(asset.unitId)
                }
                // Children are checked whether or not the parent was queued. Each child's
                // registered version is compared with its own installed version.
                asset.children.forEach { child ->
                    val childCurrentVersion = getInstalledVersion(child)
                    val childPreVersion = getRegisteredVersion(child)
                    LogUtil.debug(
                        TAG,
                        "preInstall detector/oap child $child ? $childPreVersion > $childCurrentVersion"
                    )
                    if (childPreVersion > childCurrentVersion || force) {
                        var autoDeleteZip = true
                        // 解压安装，需要保留子包
                        val config = getLastConfiguration(child)
                        // `?:` binds tighter than `>=`, so a missing configuration or schema
                        // version counts as 0, the check fails, and the zip is deleted as usual.
                        if (config?.schemaVersion?.first ?: 0 >= 3 &&
                            ApkUtils.isPluginInApk(child, config?.sourcePath)
                        ) {
                            autoDeleteZip = false
                        }

                        LogUtil.i(TAG, "preInstall child:$child autoDeleteZip:$autoDeleteZip")
                        installRegisteredAsync(child, autoDeleteZip)
                    }
                }
            }
        }
    }


    /**
     * Does nothing if there is no config manager or the query returns null. Download task state is
     * reset before the legacy files are uninstalled.
     */
    internal fun cleanseLegacy() {
        val map = configManager?.queryUnusedUnits() ?: return
        clearLegacyDownloadCache(map)
        cleanseLegacyFile(map)
    }

    private fun cleanseLegacyFile(legacy: List<IdVersionPair>) {
        val begin = System.currentTimeMillis()
        legacy.forEach {
            // The pair's id is converted to Int for the uninstall primitive. Each pair is
            // uninstalled at exactly the listed version.
            uninstall(it.id.toInt(), it.version)
        }
        val diff = System.currentTimeMillis() - begin
        LogUtil.i(TAG, "cleanseLegacyFile uninstall legacy finish, uninstall elapse: $diff ms")
    }

    /**
     * An empty list only logs a warning. `cleanseLegacyFile` has no such guard, because iterating
     * an empty list there does nothing.
     */
    private fun clearLegacyDownloadCache(legacy: List<IdVersionPair>) {
        if (legacy.isEmpty()) {
            LogUtil.warn(TAG, "clearLegacyDownloadCache, empty list input return.")
            return
        }
        val startTime = System.currentTimeMillis()
        legacy.forEach() {
            // The arguments are passed version first, then id.
            downloadManager.setTaskState(it.version, it.id)
        }
        val diff = System.currentTimeMillis() - startTime
        LogUtil.i(TAG, "clearLegacyDownloadCache, call clearFileCache, elapse: $diff")
    }

    /**
     * Runs three steps in order: drop versions below the current one for every supported id,
     * batch-uninstall all configs marked disabled, then have the install manager delete its trash
     * files.
     */
    internal fun cleanseOldVersionAndDisableUnits() {
        val startTime = System.currentTimeMillis()
        getSupportIds().forEach { uninstallBelow(it, -1) }
        configManager?.queryAllUnitInstallConfig {it.disabled}?.let {
            LogUtil.debug(TAG, "cleanseDisableUnits $it")
            batchUninstall(it)
        }
        orangeManager.deleteTrashFile()
        LogUtil.i(
            TAG,
            "cleanseOldVersionAndDisableUnits, elapse: ${System.currentTimeMillis() - startTime} ms"
        )
    }

    /**
     * Uninstalls whatever version is currently installed for the config's unit.
     */
    private fun uninstall(config: IUnitInstallConfig) {
        val currentVersion = getInstalledVersion(config.unitId)
        LogUtil.debug(TAG, "uninstall, config = $config, version = $currentVersion")
        uninstall(config.unitId, currentVersion)
    }

    /**
     * A non-empty scene name takes precedence, and the id list is then ignored. Missing bundle
     * keys default to "" and an empty list, so a pack carrying neither does nothing. For example,
     * no scene and ids [7, 9] with only 7 configured gives `batchUninstall([config of 7])`.
     */
    internal fun processUninstall(pack: Pack) {
        val bundle = pack.data
        val sceneName = bundle.getString("package::scene_name", "")
        val unitIdList = bundle.getIntegerArrayList("package::unit_id_list") ?: arrayListOf()

        if (sceneName.isNotEmpty()) {
            // Extra filter criteria come from the same bundle, so the scene query can be narrowed
            // by the pack's extras.
            val filter = QueryFilter.buildWithExtras(bundle)
            LogUtil.i(TAG, "processUninstall sceneName:$sceneName")
            configManager?.queryEnabledUnitConfigByScene(sceneName, filter)?.let {
                batchUninstall(it)
            }
        } else if (unitIdList.isNotEmpty()) {
            val unitConfigList = mutableListOf<IUnitInstallConfig>().apply {
                unitIdList.forEach {
                    // Ids with no install config are skipped silently.
                    configManager?.queryUnitInstallConfig(it)?.let { this.add(it) }
                }
            }
            batchUninstall(unitConfigList)
        }
    }

    /**
     * Preinstall runs only in the main process. It is forced when the last recorded run version is
     * below `FRAMEWORK_FILE_FLAG_VERSION`, so detector and OAP assets and their children are
     * reinstalled even when their versions have not grown.
     */
    open fun init() {
        if (ProcessUtil.isMainProcess()) {
            CommonUnitStore.getLastRunAppRecord().run {
                val assetList = configManager?.queryPreinstallAssetsConfig() ?: emptyList()
                preInstall(assetList, this.version < FRAMEWORK_FILE_FLAG_VERSION)//version update
            }
        }
    }

    fun isInstalled(id: Int): Boolean {
        return getInstalledVersion(id) > 0
    }

    /**
     * The hash file is optional, and without it the directory passes. When present, it is a JSON
     * object mapping file names, relative to `unzipDir`, to expected SHA-256 hex values.
     */
    fun verify(unzipDir: File): Boolean {
        val hashFile = File(unzipDir, ENGINE_HASH_FILE)
        if (!unzipDir.exists() && !unzipDir.isDirectory) {
            LogUtil.d(TAG, "file dir not exists, or not a directory!")
            return false
        }
        if (!hashFile.exists() || !hashFile.isFile) {
            LogUtil.debug(TAG, "no hash file,skip")
            return true
        }
        try {
            //read hash file
            val contentBuffer = FileReader(hashFile).use { it.readText() }
            val hashContent = JSONObject(contentBuffer)
            // Names that do not resolve to a regular file are skipped. The first mismatch returns
            // false from the whole method through the inline `forEach`.
            hashContent.keys().forEach { name ->
                //check sha256
                val entry = File(unzipDir, name)
                if (entry.isFile) {
                    val expectedHexValue = hashContent.getString(name)
                    val rawDataHex = FileUtil2.getFileSha256Hash(entry, true)
                    // The expected value is uppercased before comparing, so the computed hash
                    // string must be uppercase to match.
                    if (rawDataHex != expectedHexValue.uppercase()) {
                        LogUtil.d(TAG, "file hash not correct!")
                        return false
                    }
                }
            }
            LogUtil.verbose(TAG, "verify ${unzipDir.path} success")
            return true
        } catch (err: Throwable) {
            LogUtil.e(TAG, "checkFileHash", err)
            return false
        }
    }

    /**
     * Layout is filesDir/subDir/id/version/ with a trailing separator. For example, subDir
     * "engine", id 12 and version 3 give "<filesDir>/engine/12/3/".
     */
    fun getInstalledDir(id: Int, version: Int, subDir: String): String {
        return "${context.filesDir.absolutePath}${File.separator}$subDir${File.separator}$id${File.separator}$version${File.separator}"
    }

    /**
     * Same layout as `getInstalledDir`, with `name` appended and no trailing separator.
     */
    fun getInstalledPath(id: Int, version: Int, subDir: String, name: String): String {
        return "${context.filesDir.absolutePath}${File.separator}$subDir${File.separator}$id${File.separator}$version${File.separator}$name"
    }

    /**
     * The type string selects the install primitive and, for zip installs, is passed as the
     * subdirectory. An empty type uses an empty subdirectory segment. Unknown types install
     * nothing and return 0. The installed config is updated only after a 0 result.
     */
    fun processInstall(id: String, version: Int, file: File, type: String): Int {
        val result = when (type) {
            UnitType.PLUGIN.value -> installApk(id, version, file)
            UnitType.DETECTOR.value, UnitType.ENGINE.value, UnitType.MODEL.value, "" -> installZip(id, version, file, type)
            UnitType.OAP.value, UnitType.OAA.value -> {
                val name = file.name
                // The suffix keeps its dot, so "unit.apk" gives ".apk". A name with no dot gives
                // null and falls through to `installZip`.
                val index = name.lastIndexOf(".")
                val fileSuffix = if (index == -1) {
                    LogUtil.warn("Utils", "getFileSuffix:$name suffix parsed failed")
                    null
                } else {
                    name.substring(index)
                }
                if (fileSuffix == ".apk") {
                    // The schema and plugin checks read the copy at
                    // filesDir/Download/id/version/name, not `file` itself.
                    val sourcePath = buildString {
                        append(context.filesDir.absolutePath)
                        append(File.separator).append("Download")
                        append(File.separator).append(id)
                        append(File.separator).append(version)
                        append(File.separator).append(name)
                    }
                    val schemaVersion = Oap2Utils.getSchemaVersion(context, File(sourcePath))
                    val unzipDirList: List<String>
                    val resType: ResType
                    val needDeleteFile: Boolean
                    // OAA类型兼容，且包含子包
                    if (type == UnitType.OAA.value && schemaVersion.first >= 3 &&
                        ApkUtils.isPluginInApk(id.toInt(), sourcePath)
                    ) {
                        // 解压安装，需要保留子包和解压文件
                        unzipDirList = Oap2Utils.getUnZipDirList(context, File(sourcePath))
                        resType = ResType.APK
                        needDeleteFile = false
                    } else {
                        unzipDirList = emptyList()
                        resType = ResType.OAP2
                        needDeleteFile = true
                    }

                    LogUtil.i(
                        TAG,
                        "processInstall $id-$version schemaVersion:$schemaVersion " +
                                "needDeleteFile:$needDeleteFile unzipDirList:$unzipDirList resType:$resType"
                    )
                    // Arguments are positional. `type` fills `subDir`, and `needDeleteFile` fills
                    // `autoDeleteZip`.
                    installCustom(
                        id,
                        version,
                        file,
                        resType,
                        type,
                        needDeleteFile,
                        unzipDirList,
                        schemaVersion
                    )
                } else {
                    installZip(id, version, file, type)
                }
            }
            "batch" -> {
                // The id must parse as an Int here. The unit's `batchCheckInfo` drives how each
                // extracted entry is installed.
                val unitConfig = (configManager?.queryUnitInstallConfig(id.toInt()))
                val infoList = unitConfig?.batchCheckInfo
                // Stays 0 only if every entry is extracted and installed. Every failure path
                // overwrites it with -1 or the failing sub-result.
                var batchRet = 0
                if (infoList == null) {
                    LogUtil.warn("ZipUtils", "handleWholePackInstall:unit config null")
                    batchRet = -1
                } else {
                    // Entries are extracted next to the archive, in its parent directory.
                    val parentDir = file.parentFile
                    LogUtil.verbose("ZipUtils", "handleWholePackInstall:parentDir is ${parentDir?.name}")
                    if (parentDir == null) {
                        LogUtil.warn("ZipUtils", "handleWholePackInstall:parentDir null")
                        batchRet = -1
                    } else if (infoList.isEmpty()) {
                        LogUtil.warn("ZipUtils", "handleWholePackInstall:whole pack member info parse failed")
                        batchRet = -1
                    } else {
                        kotlin.runCatching {
                            // Entries are streamed one at a time. Each is written to disk and then
                            // installed immediately, so entries before a failure stay installed.
                            ZipInputStream(file.inputStream()).use { zis ->
                                var entry = zis.nextEntry
                                while (entry != null) {
                                    LogUtil.verbose("ZipUtils", "handleWholePackInstall:entry name is ${entry.name}")
                                    if (entry.name.isNullOrEmpty()) {
                                        LogUtil.warn("ZipUtils", "handleWholePackInstall entry name error!")
                                        zis.closeEntry()
                                        // Returning from use abandons every remaining entry and
                                        // the batch reports a failure.
                                        batchRet = -1
                                        return@use
                                    }
                                    // The separator is appended before `startsWith` so a sibling
                                    // with a shared prefix is rejected. With parent "/a/b", the
                                    // entry "../b2/x" resolves to "/a/b2/x", which does not start
                                    // with "/a/b/".
                                    val newFile = File(parentDir, entry.name)
                                    // keep every entry inside the target directory
                                    if (!newFile.canonicalPath.startsWith(parentDir.canonicalPath + File.separator)) {
                                        LogUtil.warn("ZipUtils", "handleWholePackInstall entry name error!")
                                        batchRet = -1
                                        zis.closeEntry()
                                        return@use
                                    }
                                    // Directory entries are created and are also passed to
                                    // `AlgoFileInstaller.install` below.
                                    if (entry.isDirectory) {
                                        newFile.mkdirs()
                                        LogUtil.info("ZipUtils", "handleWholePackInstall ${entry.name} is Directory")
                                    } else {
                                        LogUtil.verbose("ZipUtils", "handleWholePackInstall: copy entry:${entry.name}")
                                        // An existing file with the same name is overwritten. A
                                        // nested file needs its directory to exist already, for
                                        // example from an earlier directory entry, or opening the
                                        // stream throws and `runCatching` turns that into -1.
                                        newFile.outputStream().use { output ->
                                            zis.copyTo(output)
                                        }
                                    }
                                    zis.closeEntry()
                                    // The bound reference lets the batch installer call back into
                                    // this instance's `installZip` for each member.
                                    val subRet = AlgoFileInstaller.install(infoList, newFile, this::installZip)
                                    if (subRet != 0) {
                                        LogUtil.error("ZipUtils", "handleWholePackInstall:install failed:${newFile.name}")
                                        batchRet = subRet
                                        // `break` leaves the loop with the failing code. `use`
                                        // then closes the stream.
                                        break
                                    }
                                    entry = zis.nextEntry
                                }
                            }
                        }.onFailure {
                            // Any exception during extraction or install, including I/O errors,
                            // sets -1 and replaces any earlier code.
                            LogUtil.error("ZipUtils", "handleWholePackInstall failed:${it.message}")
                            batchRet = -1
                        }
                    }
                }
                // Batch reports 0 only when every entry was extracted and installed. "batch" is no
                // UnitType, so the installed-config update below never runs for it.
                batchRet
            }
            else -> {
                LogUtil.d(TAG, "process install no type with $type")
                0
            }
        }
        LogUtil.debug(TAG, "process install $type result:$result")
        // The config is updated only when the id is numeric and `UnitType.find` knows the type.
        if (result == 0) {
            id.toIntOrNull()?.let { numId ->
                UnitType.find(type)?.let { unitType ->
                    configManager?.updateInstalledUnitConfig(numId, unitType)
                }
            }
        }
        return result
    }

    companion object {
        private const val TAG = "UnitInstaller"
        private const val DEFAULT_UNINSTALL_VERSION = -1
        protected const val DETECTOR_MANIFEST_FILE = "manifest.json"
        protected const val ENGINE_HASH_FILE = "hash.json"
        private const val SOURCE_SCHEME_STORAGE = "file"
        /**
         * `init` compares this to the version in the last run record to decide whether preinstall
         * is forced.
         */
        private const val FRAMEWORK_FILE_FLAG_VERSION = 1303001
    }
}
