/*
 * Keeps a lazily loaded table of unit configurations and answers questions about it: which units,
 * detects and scenes are enabled, which dependency files must or may be downloaded, and what is
 * installed. Every read of unitTable first calls load(), which runs once under a double-checked
 * lock; it reloads bundled asset configs when needed, merges them into localStore, and refreshes
 * the legacy map. Download queries start from units enabled under a QueryFilter, expand them
 * through totalRelates into all related units, and collect each local dependency id. For each id
 * they compare the localStore installed version with the updateStore AIFile version and the
 * force-update list, then drop ids that legacyRouter reports as legacy. The remaining methods
 * merge configs after installs or region changes, and write diagnostic dumps of configs, assets,
 * install paths and change logs to an IndentingPrintWriter.
 */
package com.oplus.aiunit.configuration.router

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Trace
import android.util.Log

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.configuration.checker.IBaseUnitChecker
import com.oplus.rensalia.configuration.data.DisableType
import com.oplus.rensalia.configuration.data.FileQueryInfo
import com.oplus.rensalia.configuration.data.FileQueryWrapper
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.configuration.data.QueryInfo
import com.oplus.rensalia.configuration.data.UnitQueryInfo
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.assets.AssetUnitConfig
import com.oplus.rensalia.configuration.data.assets.AssetsUnitStore
import com.oplus.rensalia.configuration.data.base.LocalAIFile
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.aiunit.configuration.data.base.UnitFile
import com.oplus.rensalia.configuration.data.local.LocalUnitStore
import com.oplus.rensalia.configuration.data.remote.UpdateUnitStore
import com.oplus.rensalia.configuration.dump.ConfigChangeLogRecorder
import com.oplus.rensalia.configuration.dump.UpdateRecord
import com.oplus.rensalia.configuration.dump.dump
import com.oplus.rensalia.configuration.router.ErrorCode
import com.oplus.rensalia.configuration.router.ErrorTrace
import com.oplus.rensalia.configuration.router.legacy.LegacyRouter
import com.oplus.aiunit.core.data.SceneName
import com.oplus.rensalia.delegate.IdVersionPair
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore

import app.singleton.SingletonHolder
import app.unit.schedule.IUnitManager
import rensalia.orange.api.InstallManager
import dump.registry.DumpTag

import java.io.File
import java.util.SortedSet
import java.util.TreeSet

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Instances come only from the companion's SingletonHolder, which receives the private
 * constructor. The Context kept here is used to build the asset store, to rebuild the legacy map
 * and to reach the content resolver.
 */
class UnitRouter private constructor(private val context: Context) :
    KoinComponent {

    /**
     * Read without the lock on the fast path of load(). It is written only as the last step inside
     * the synchronized block, so a thread that sees true knows every load step has already
     * finished.
     */
    @Volatile
    private var hasLoaded: Boolean = false

    /**
     * Monitor for the body of load(), so concurrent first callers run the asset and legacy steps
     * only once.
     */
    private val loadLock = Any()

    /**
     * Built on first use with the router's Context. It supplies asset unit configs, the asset
     * stamp and the list of asset sources used by the dumps.
     */
    private val assetStore: AssetsUnitStore by lazy { AssetsUnitStore(context) }
    val updateStore: UpdateUnitStore by lazy { UpdateUnitStore() }
    /**
     * Resolved through Koin on first access in synchronized mode, so concurrent first readers
     * share one resolved instance. It owns the unit table that unitTable returns.
     */
    val localStore: LocalUnitStore by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val legacyRouter: LegacyRouter by lazy { LegacyRouter() }

    /**
     * These injected collaborators are resolved lazily and under synchronization, like localStore,
     * the first time a method touches them.
     */
    private val unitManager: IUnitManager by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val baseUnitChecker: IBaseUnitChecker by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val unitConfigManager: IUnitConfigManager by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val orange: InstallManager by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    /**
     * Holds the asset stamp that was last merged into localStore. It starts from the companion's
     * persistent store, and falls back to "default_stamp" when the key is absent or null.
     * isAssetsUpdated compares it with assetStore.stamp, and setLastLocalUpdateAssetsStamp writes
     * both this field and the store.
     */
    private var lastLocalUpdateAssetsStamp: String =
        commonRW.getString(KEY_LAST_LOCAL_UPDATE_ASSETS_STAMP, "default_stamp") ?: "default_stamp"

    /*==============download================*/

    private fun allEnableRelateFilesByDetect(name: String, filter: QueryFilter?): List<UnitFile> {
        // Collects the enabled, local units whose detectName equals name and expands each one
        // through totalRelates. Every related unit then contributes its local dependency ids. Each
        // id becomes a UnitFile carrying the installed version, the publishVersion of the
        // top-level unit and a force flag.
        val allEnable = unitTable.filter {
            it.value.isEnableWithFilter(filter).first && it.value.detectName == name && it.value.isLocal()
        }.values.flatMap { unit ->
            totalRelates(unit).map { (_, relate) ->
                val idList = relate.getDependencyIdsIfLocal()
                idList.map { id ->
                    val installedVersion = localStore.getLocalUnitVersion(id)
                    // The force check uses the forceUpdateVersionList of the top-level unit, not
                    // the list of the relate that owns the dependency.
                    val forceUpdate = isNeedForceUpdate(unit, id, installedVersion)
                    UnitFile(id, installedVersion, unit.publishVersion, forceUpdate)
                }
            }.flatten()
        }.distinctBy { it.unitId }
        return allEnable
    }

    private fun allEnableRelateFilesByScene(
        name: String,
        filter: QueryFilter? = null
    ): List<UnitFile> {
        // Works like the detect variant but selects units by scene. An all-scene name matches
        // every unit; otherwise a unit matches only when its scenes list contains the name, and a
        // null scenes list never matches.
        val allEnable = unitTable.filter {
            it.value.isEnableWithFilter(filter).first &&
                    (SceneName.isAllScene(name) || it.value.scenes?.contains(name) == true) &&
                    it.value.isLocal()
        }.values.flatMap { unit ->
            totalRelates(unit).flatMap { (_, relate) ->
                val idList = relate.getDependencyIdsIfLocal()
                idList.map { id ->
                    val installedVersion = localStore.getLocalUnitVersion(id)
                    val forceUpdate = isNeedForceUpdate(unit, id, installedVersion)
                    UnitFile(id, installedVersion, unit.publishVersion, forceUpdate)
                }
            }
        }.distinctBy { it.unitId }
        // The guard means the id string is only built when INFO logging is enabled. The same
        // pattern is used throughout the class.
        if (LogUtil.logLevel <= Log.INFO) {
            val idTableSize = unitTable.size
            val unitIds = allEnable.map { it.unitId }.joinToString()
            Log.i(
                "RensaLia-$TAG",
                "allEnableRelateFilesByScene, $name,allUnitMap.size:$idTableSize involved id: $unitIds"
            )
        }
        return allEnable
    }

    /**
     * Applies no enable check and no local check. It returns the distinct detect names of the
     * units in the scene, or of every unit for an all-scene name. isSceneEnable and
     * queryEnableSceneInfoWithTypeSerious then judge each detect on its own.
     */
    private fun detectsByScene(name: String): List<String> {
        val allEnable = unitTable.filter {
            val scenes = it.value.scenes
            scenes?.contains(name) == true || SceneName.isAllScene(name)
        }.values.map { it.detectName }.distinct()
        return allEnable
    }

    /**
     * Walks every enabled, local unit but reads only that unit's own dependency ids, without the
     * totalRelates expansion used by the scene and detect variants. A file is returned when
     * updateStore has a newer version or a force update applies. For example, installed 3 and
     * update 5 is included; installed 5 and update 5 is included only when the force entry lists 5
     * or has maxVersion of at least 5.
     */
    fun allNeedDownloadFiles(filter: QueryFilter? = null): List<AIFile> {
        val result = mutableListOf<AIFile>()
        LogUtil.debug(TAG, "allNeedDownloadFiles")
        unitTable.forEach { (_, config) ->
            if (config.isLocal() && config.isEnableWithFilter(filter).first) {
                // 基础能力只在缺失时才下载
                if (baseUnitChecker.isBaseUnit(config) && !baseUnitChecker.isBaseUnitMissing()) {
                    // Base units are downloaded only when baseUnitChecker reports them missing, so
                    // an installed base unit is never refreshed through this path.
                    LogUtil.debug(TAG, "allNeedDownloadFiles:baseUnit:${config.unitId} no need download")
                } else {
                    config.getDependencyIdsIfLocal().forEach { id ->
                        val installedVersion: Long = localStore.getLocalUnitVersion(id)
                        val aiFile = updateStore.getFile(id)
                        if (aiFile != null && (aiFile.unitVersion > installedVersion || isNeedForceUpdate(
                                config,
                                id,
                                installedVersion
                            ))
                        ) {
                            // Sets publishVersion on the AIFile returned by updateStore before
                            // adding it. This is the unit's publishVersion, not the file's.
                            aiFile.publishVersion = config.publishVersion
                            result.add(aiFile)
                        }
                    }
                }
            }
        }
        // Deduplicates by unitId before the legacy filter, keeping the first unit's entry.
        val uniqList = result.distinctBy { it.unitId }
        return filterNotLegacy(uniqList)
    }

    /**
     * Uses the versions and force flags that allEnableRelateFilesByDetect precomputed. Unlike
     * allNeedDownloadFiles, it does not skip base units.
     */
    fun allNeedDownloadFilesByDetect(detectName: String, filter: QueryFilter? = null): List<AIFile> {
        LogUtil.debug(TAG, "allNeedDownloadFilesByDetect")
        val result = mutableListOf<AIFile>()
        val allEnable = allEnableRelateFilesByDetect(detectName, filter)
        allEnable.forEach {
            val aiFile = updateStore.getFile(it.unitId)
            // Downloads when the update is strictly newer than the installed version or the file
            // is marked for forced update. An id with no update entry is never returned.
            if (aiFile != null && (aiFile.unitVersion > it.unitVersion || it.isNeedForceUpdate)
            ) {
                aiFile.publishVersion = it.publishVersion
                result.add(aiFile)
            }
        }
        return filterNotLegacy(result)
    }

    /**
     * Same selection as the detect variant, but over all enabled local units of the scene and
     * their relates.
     */
    fun allNeedDownloadFilesByScene(sceneName: String, filter: QueryFilter? = null): List<AIFile> {
        val mark = "allNeedDownloadFilesByScene, scene name: $sceneName"
        val result = mutableListOf<AIFile>()
        val allEnable = allEnableRelateFilesByScene(sceneName, filter)
        allEnable.forEach {
            val aiFile = updateStore.getFile(it.unitId)
            if (aiFile != null && (aiFile.unitVersion > it.unitVersion || it.isNeedForceUpdate)
            ) {
                aiFile.publishVersion = it.publishVersion
                result.add(aiFile)
            }
        }
        if (LogUtil.logLevel <= Log.INFO) {
            val unitIds = result.map { it.unitId }.joinToString()
            Log.i("RensaLia-$TAG", "$mark, files to download: $unitIds")
        }
        return filterNotLegacy(result)
    }

    /**
     * An empty list returns at once without calling legacyRouter. Otherwise every file whose
     * unitId is in the legacy set that legacyRouter.filterLegacy returns is removed.
     */
    private fun filterNotLegacy(result: List<AIFile>): List<AIFile> {
        if (result.isEmpty()) {
            return result
        }
        val legacyIdSet = legacyRouter.filterLegacy(result.map { it.unitId })
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i(
                "RensaLia-$TAG", "AIFIle-filterNotLegacy, legacy id: ${legacyIdSet.joinToString()}"
            )
        }
        return result.filterNot { legacyIdSet.contains(it.unitId) }
    }

    /**
     * Reads the scene list from the "heavy_scene_extra" string array in filter.extras and returns
     * an empty list when it is absent. For each listed scene it sets filter.specifyScene to that
     * scene before the query, so the caller's filter ends up holding the last scene. Results are
     * concatenated, so a file needed by two scenes appears twice.
     */
    fun allNeedDownloadFilesInHeavyScene(filter: QueryFilter): List<AIFile> {
        val extra = filter.extras?.getStringArray("heavy_scene_extra")
        if (extra != null) {
            val scenes = filter.specifyScene
            LogUtil.info(
                TAG,
                "allNeedDownloadFilesInHeavyScene:filter special scene = $scenes,need download scenes=${
                    extra.contentToString()
                }"
            )
            val result = mutableListOf<AIFile>()
            extra.forEach {
                filter.specifyScene = it
                result.addAll(allNeedDownloadFilesByScene(it, filter))
            }
            return result
        }
        return emptyList()
    }

    fun allNeedDownloadSizeByScene(sceneName: String, filter: QueryFilter? = null): Long {
        // Adds up the fileSize of exactly the files that allNeedDownloadFilesByScene would return,
        // after legacy filtering.
        return allNeedDownloadFilesByScene(sceneName, filter).sumOf { it.fileSize }
    }
    /*==============download================*/

    fun calculateLegacy(): List<IdVersionPair> {
        // For each legacy id that legacyRouter says must be uninstalled, it emits one
        // IdVersionPair per version that the install manager reports as installed. An id with no
        // installed versions contributes nothing.
        val start = System.currentTimeMillis()
        val legacyIdSet = legacyRouter.getNeedUninstallLegacyIds()
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "calculateLegacy, legacyIdSet: ${legacyIdSet.joinToString()}")
        }
        val uninstallPairList = legacyIdSet.flatMap { id ->
            orange.getAllInstalledVersion(id).map { version ->
                IdVersionPair(id, version)
            }
        }
        val end = System.currentTimeMillis()
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i(
                "RensaLia-$TAG",
                "calculateLegacy calculate legacy id finish, elapse: ${end - start} ms, " +
                        "uninstallPairList: ${uninstallPairList.joinToString()}"
            )
        }
        return uninstallPairList.toList()
    }

    /**
     * Reloads asset units only when the asset store says a reload is needed. The returned flag is
     * used by load() as forceOverwrite and passed to unitManager.setDebugMode.
     */
    private fun reloadAssetsForOrangeIfNeed(): Boolean {
        return if (assetStore.needReload()) {
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "reloadAssetsForOrangeIfNeed")
            }
            assetStore.loadAssetUnits()
            true
        } else {
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "reloadAssetsForOrangeIfNeed skip")
            }
            false
        }
    }

    /**
     * The legacy map is rebuilt from assets only when CommonUnitStore reports that the app
     * protocol changed. Otherwise it is left unchanged.
     */
    private fun updateLegacyIfNeed() {
        val appProtocolChanged = CommonUnitStore.isAppProtocolChanged()

        if (appProtocolChanged) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-$TAG", "updateLegacyIfNeed")
            }
            legacyRouter.updateWithAssetsMap(context)
        } else {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-$TAG", "updateLegacyIfNeed skip")
            }
        }
    }

    /**
     * Merges every asset unit into localStore, converted with assetTransformToLocal, and only then
     * persists the new stamp. If a merge throws, the old stamp stays, so the next load retries the
     * whole merge.
     */
    private fun updateLocalWithAssetsIfNeed() {
        if (isAssetsUpdated()) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-$TAG", "updateLocalWithAssetsIfNeed")
            }

            assetStore.loadAssetUnits().forEach {
                localStore.mergeConfigShallow(it.assetTransformToLocal(), true, false)
            }
            setLastLocalUpdateAssetsStamp(assetStore.stamp)
        } else {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-$TAG", "updateLocalWithAssetsIfNeed skip")
            }
        }
    }

    /**
     * Any inequality counts as an update, so an asset stamp that goes back to an older value also
     * triggers a merge.
     */
    private fun isAssetsUpdated(): Boolean {
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d(
                "RensaLia-$TAG",
                "isAssetsUpdated, lastLocalUpdateAssetsStamp=$lastLocalUpdateAssetsStamp, " +
                        "assetStore.stamp=${assetStore.stamp}"
            )
        }
        return lastLocalUpdateAssetsStamp != assetStore.stamp
    }

    /**
     * Updates the in-memory copy before the persistent store, so isAssetsUpdated sees the new
     * stamp even before the write completes.
     */
    private fun setLastLocalUpdateAssetsStamp(stamp: String) {
        lastLocalUpdateAssetsStamp = stamp
        commonRW.putString(KEY_LAST_LOCAL_UPDATE_ASSETS_STAMP, stamp)
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "lastLocalUpdateAssetsStamp updated to $stamp")
        }
    }

    /*=============public-api====================*/

    val lastRunAppVersion: Int
        get() = CommonUnitStore.getLastRunAppRecord().version
    /**
     * Calls assetStore.loadAssetUnits on every read rather than keeping a copy in this class.
     */
    val assetConfigs: List<AssetUnitConfig>
        get() = assetStore.loadAssetUnits()

    /**
     * True whenever the recorded last-run version differs from the current version code, whether
     * it is higher or lower.
     */
    fun isLastRunNotCurrent(): Boolean {
        return lastRunAppVersion != AppStatusOwner.getVersionCode()
    }

    /**
     * Returns the bundled asset configs minus those whose unitId legacyRouter reports as legacy.
     * The debug lists show the ids before and after filtering.
     */
    fun getFilteredPreinstallAssets(): List<AssetUnitConfig> {
        val allAssets: List<AssetUnitConfig> = assetStore.loadAssetUnits()
        if (LogUtil.logLevel <= Log.DEBUG) {
            val idList = allAssets.map { it.unitId }
            Log.d(
                "RensaLia-${TAG}",
                "getFilteredPreinstallAssets, origin assetList $idList"
            )
        }
        val filteredAssets = getAssetListFilterByLegacyIdMap(allAssets)
        if (LogUtil.logLevel <= Log.DEBUG) {
            val idList = filteredAssets.map { it.unitId }
            Log.d(
                "RensaLia-${TAG}",
                "getFilteredPreinstallAssets, filtered list $idList"
            )
        }

        return filteredAssets
    }

    /**
     * Asks legacyRouter once for the whole id list, then keeps the assets whose id is not in the
     * returned set. The elapsed time covers both steps.
     */
    private fun getAssetListFilterByLegacyIdMap(assetList: List<AssetUnitConfig>): List<AssetUnitConfig> {
        LogUtil.debug(TAG, "getAssetListFilterByLegacyIdMap, assetList: ${assetList.map { it.unitId }}")
        val start = System.currentTimeMillis()
        val legacyId = getLegacyIdWithin(assetList.map { it.unitId })
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "getAssetListFilterByLegacyIdMap, legacyId: ${legacyId.joinToString()}")
        }
        val filteredAssets = assetList.filterNot { legacyId.contains(it.unitId) }
        val end = System.currentTimeMillis()
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "getAssetListFilterByLegacyIdMap, elapse: ${end - start} ms")
        }
        return filteredAssets
    }

    /**
     * Thin delegate to legacyRouter.filterLegacy. It returns the subset of target ids that are
     * legacy.
     */
    fun getLegacyIdWithin(target: List<Int>): Set<Int> {
        return legacyRouter.filterLegacy(target)
    }

    fun hasLegacy(unitId: Int): Boolean {
        return legacyRouter.hasLegacy(unitId)
    }

    /**
     * Runs localEnabledGroupByScene, which sets filterCloud on the caller's filter. It then
     * gathers the local dependency ids of each unit found and keeps one LocalAIFile per id, the
     * first one with unitVersion above zero. A version of zero or less counts as not installed and
     * is left out.
     */
    fun getLocalExistFilesByScene(sceneName: String, filter: QueryFilter?): List<LocalAIFile> {
        val dis = hashMapOf<Int, LocalAIFile>()
        localEnabledGroupByScene(sceneName, filter).forEach {
            it.getDependencyIdsIfLocal().forEach { id ->
                val localFile: LocalAIFile = localStore.getLocalAIFile(id)
                if (!dis.containsKey(id) && localFile.unitVersion > 0) {
                    dis[id] = localFile
                }
            }
        }
        return dis.values.toList()
    }

    /**
     * Total on-disk size of the installed dependency files that getLocalExistFilesByScene finds
     * for the scene.
     */
    fun getLocalFileSizeBySceneName(sceneName: String, filter: QueryFilter?): Long {
        return getLocalExistFilesByScene(sceneName, filter).sumOf { it.fileSize }
    }

    /**
     * Every read triggers load(), which does nothing after the first completed load, and then
     * returns localStore's table. This class uses the keys as unit names: mergeWhenFileInstalled
     * passes them to updateStore.getUnitConfig, and the OCR update looks one up by a name
     * constant.
     */
    val unitTable: Map<String, UnitConfig>
        get() {
            load()
            return localStore.getUnitTable()
        }

    /**
     * Applies the predicate to every config in unitTable, with no enable filtering, and returns
     * the matches as a list.
     */
    fun getUnitTable(predicate: (UnitConfig) -> Boolean): List<UnitConfig> {
        return unitTable.filter { (_, config) -> predicate(config) }.values.toList()
    }

    /**
     * Unlike enabledGroupByDetect, this returns every unit of the detect, including disabled ones.
     */
    fun groupByDetectName(detectName: String): List<UnitConfig> {
        val allEnable = unitTable.filter {
            it.value.detectName == detectName
        }.values.toList()
        return allEnable
    }
    /*=============public-api====================*/

    fun forceAutoDownload(unitIds: List<Int>, caller: String) {
        // Ids with no config are skipped without notice. A config that already has autoDownload
        // set is not merged again. For the others, the table's config object is changed and then
        // merged back with the same flags as the asset merge.
        LogUtil.info(TAG, "forceAutoDownload by $caller. $unitIds")
        unitIds.forEach { id ->
            val config = getUnitById(id)
            if (config != null && !config.autoDownload) {
                config.autoDownload = true
                localStore.mergeConfigShallow(config, true, false)
            }
        }
    }

    /**
     * Refreshes configs from updateStore after a file installs. For an ENGINE file, every detector
     * whose children include the id is refreshed. For an OAA file, every OAP parent is refreshed.
     * For any other type, the unit with that id is refreshed. A parent with no updated config in
     * updateStore keeps its local config.
     */
    fun mergeWhenFileInstalled(unitId: Int, unitType: UnitType) {
        LogUtil.debug(TAG, "mergeWhenFileInstalled $unitId, $unitType")
        when (unitType) {
            UnitType.ENGINE -> {
                val match = unitTable.filter { (_, config) ->
                    config.isDetector() && config.getChildren().contains(unitId)
                }
                match.forEach { (name, _) ->
                    val updateConfig = updateStore.getUnitConfig(name)
                    if (updateConfig != null) {
                        localStore.mergeConfigShallow(updateConfig)
                    }

                }
            }
            UnitType.OAA -> {
                val match = unitTable.filter { (_, config) ->
                    config.isOap() && config.getChildren().contains(unitId)
                }
                match.forEach { (name, _) ->
                    val updateConfig = updateStore.getUnitConfig(name)
                    if (updateConfig != null) {
                        localStore.mergeConfigShallow(updateConfig)
                    }
                }
            }
            else -> {
                val match = getUnitById(unitId)
                if (match != null) {
                    val updateConfig = updateStore.getUnitConfig(match.unitName)
                    if (updateConfig != null) {
                        localStore.mergeConfigShallow(updateConfig)
                    }
                }
            }
        }
    }

    /**
     * True when at least one enabled unit of the detect passes the full relate and file check. An
     * empty group yields false.
     */
    fun isDetectEnable(detectName: String, filter: QueryFilter? = null): Boolean {
        val config = enabledGroupByDetect(detectName, filter)
        val result = config.find {
            queryUnitInfoWithTypeSerious(it, filter).enable
        } != null
        LogUtil.info(TAG, "isDetectEnable $detectName $result")
        return result
    }

    /**
     * An all-scene name is always enabled. A scene with no units is disabled. Otherwise every
     * detect in the scene must pass isDetectEnable. For example, with detects A and B, where A has
     * a fully enabled unit and B has none, the result is false.
     */
    fun isSceneEnable(sceneName: String, filter: QueryFilter? = null): Boolean {
        if (SceneName.isAllScene(sceneName)) {
            return true
        }
        val detects = detectsByScene(sceneName)
        if (detects.isEmpty()) {
            return false
        }
        detects.forEach {
            if (!isDetectEnable(it, filter)) {
                return false
            }
        }
        return true
    }

    /**
     * A unit name that is not found yields enable false. A found unit also fails when any of its
     * files is a mandatory download (downloadType 1). Optional downloads (2) still pass.
     */
    fun isUnitEnableAndComplete(unitName: String, filter: QueryFilter? = null): Boolean {
        val info = queryUnitInfoByNameWithTypeSerious(unitName, filter)
        return info.enable && info.downloadType != 1
    }

    /**
     * An empty table yields null from takeIf and therefore false. Otherwise the result is true
     * when any LLM unit passes the full enable check.
     */
    fun isLLMEnable(filter: QueryFilter?): Boolean {
        return unitTable.takeIf { it.isNotEmpty() }?.entries?.find {
            it.value.isLLM && queryUnitInfoWithTypeSerious(it.value, filter).enable
        } != null
    }

    /**
     * Double-checked locking: the volatile read skips the lock once loading is done, and the
     * second check inside the lock stops threads that were waiting from repeating the steps.
     */
    fun load() {
        if (hasLoaded) {
            return
        }
        synchronized(loadLock) {
            if (hasLoaded) {
                LogUtil.info(TAG, "load, has loaded(synchronized, block): $hasLoaded")
                return
            }
            // If any step before hasLoaded is set throws, the flag stays false and the next
            // unitTable read runs the whole sequence again.
            Trace.beginSection("UnitRouter#load")

            LogUtil.debug(TAG, "load, in sync, starting.")

            CommonUnitStore.getLastRunAppRecord() // touch the last run record
            // The asset reload flag is computed and passed to setDebugMode before the local table
            // is first touched and before assets are merged into it.
            val forceOverwrite = reloadAssetsForOrangeIfNeed()
            LogUtil.warn(TAG, "load() forceOverwrite:$forceOverwrite")
            unitManager.setDebugMode(forceOverwrite)
            localStore.getUnitTable() // touch the unit table
            // Asset configs are merged into the local table only after the table has been touched,
            // and the legacy map is refreshed after that merge.
            updateLocalWithAssetsIfNeed()
            updateLegacyIfNeed()
            val versionCode = AppStatusOwner.getVersionCode()
            CommonUnitStore.commonRW
                .checkKey(versionCode, "route_assets_app_version")
            val oldServiceProtocol: Int = CommonUnitStore.serviceProtocol
            CommonUnitStore.commonRW
                .checkKey(oldServiceProtocol, "last_run_app_protocol")

            CommonUnitStore.getPreAndCurInstallAppRecord() // touch the install record
            // Set last so that the lock-free fast path never exposes a partly loaded state.
            hasLoaded = true
            Trace.endSection()
            LogUtil.info(TAG, "load, finish")
        }
    }

    fun onPreWorkFinished() {
        baseUnitChecker.init()
    }

    /**
     * Merges only the asset configs for which isCloudExactly holds, using the same flags as the
     * startup asset merge. The stored asset stamp is not changed.
     */
    fun onRegionChanged() {
        val clouds = assetStore.loadAssetUnits().filter { it.isCloudExactly() }
        clouds.forEach {
            localStore.mergeConfigShallow(it.assetTransformToLocal(), true, false)
        }
        LogUtil.info(TAG, "onRegionChanged:preset clouds=${clouds.toTypedArray().contentToString()}")
    }

    /**
     * Evaluates lazily as a sequence, so the costly queryUnitInfoWithTypeSerious runs only for
     * units that already pass isLocalLLM. A unit's detect name is then kept only if it is in
     * SwitchCompat.offlineDetectNames, and duplicate names are removed.
     */
    fun queryLocalLLMSettingsNames(filter: QueryFilter?) = unitTable.values.let { units ->
        LogUtil.debug(TAG, "queryLocalLLMSettingsNames $filter ${units.size}")
        units.asSequence().filter {
            it.isLocalLLM() && queryUnitInfoWithTypeSerious(
                it,
                filter
            ).enable && SwitchCompat.offlineDetectNames.contains(it.detectName)
        }.map { it.detectName }.distinct().toList()
            .also { LogUtil.debug(TAG, "queryLocalLLMSettingsNames result:$it") }
    }

    /**
     * Sets specifyScene on the caller's filter, and that change stays after the call. A scene with
     * no units returns QueryInfo(false). Otherwise every detect's unit queries are collected, and
     * the scene download type is resolved with 1 taking precedence over 2, which takes precedence
     * over 0. For example, detect types 2, 0 and 1 give 2, then still 2, then 1.
     */
    fun queryEnableSceneInfoWithTypeSerious(
        sceneName: String,
        filter: QueryFilter? = null
    ): QueryInfo {
        filter?.specifyScene = sceneName
        val detects = detectsByScene(sceneName)
        if (detects.isEmpty()) {
            return QueryInfo(false)
        }
        var result = true
        val info = QueryInfo()
        detects.forEach {
            val detectInfo = queryEnableDetectInfoWithTypeSerious(it, filter)
            info.add(detectInfo.unitQueries)
            // 全场景查询时，单个检测不可用不影响整体结果
            if (!detectInfo.enable && !SceneName.isAllScene(sceneName)) {
                result = false
            }
            if (detectInfo.downloadType == 1) {
                info.downloadType = 1
            } else if (detectInfo.downloadType == 2
                && info.downloadType != 1
            ) {
                info.downloadType = 2
            }
        }
        info.enable = result
        // Runs after all detects are added, so the total covers every collected unit query.
        info.computeTotalDownloadSize()
        LogUtil.info(TAG, "querySceneInfoWithTypeSerious $info")
        return info
    }

    /**
     * Only units that pass the filter are examined, and each is then rechecked across all its
     * relates. An empty group returns a default QueryInfo, not the explicit false used by the
     * scene variant.
     */
    fun queryEnableDetectInfoWithTypeSerious(
        detectName: String,
        filter: QueryFilter? = null
    ): QueryInfo {
        val groups = enabledGroupByDetect(detectName, filter)
        if (groups.isEmpty()) {
            LogUtil.warn(TAG, "queryEnableDetectInfoWithTypeSerious detectName:$detectName is empty")
            return QueryInfo()
        }
        var result = true
        val info = QueryInfo()
        groups.forEach {
            val unitInfo = queryUnitInfoWithTypeSerious(it, filter)
            info.unitQueries.add(unitInfo)
            if (!unitInfo.enable) {
                LogUtil.debug(TAG, "queryEnableDetectInfoWithTypeSerious detectName:$detectName is not enable")
                result = false
            }
            // Uses the same precedence as the scene query: once any unit needs a mandatory
            // download, a later optional one cannot lower the result.
            if (unitInfo.downloadType == 1) {
                info.downloadType = 1
            } else if (unitInfo.downloadType == 2
                && info.downloadType != 1
            ) {
                info.downloadType = 2
            }
        }
        info.enable = result
        info.computeTotalDownloadSize()
        return info
    }

    /**
     * An unknown id returns a disabled info with an empty name, so callers can still read unitId
     * from the result.
     */
    fun queryUnitInfoByIdWithTypeSerious(
        unitId: Int,
        filter: QueryFilter? = null
    ): UnitQueryInfo {
        val unit = getUnitById(unitId)
        return if (unit == null) {
            UnitQueryInfo(unitId, "", false)
        } else {
            queryUnitInfoWithTypeSerious(unit, filter)
        }
    }

    /**
     * An unknown name returns a disabled info with unitId 0.
     */
    private fun queryUnitInfoByNameWithTypeSerious(
        name: String,
        filter: QueryFilter? = null
    ): UnitQueryInfo {
        val unit = getUnitByName(name)
        return if (unit == null) {
            UnitQueryInfo(0, name, false)
        } else {
            queryUnitInfoWithTypeSerious(unit, filter)
        }
    }

    /**
     * 汇总该unit及其所有关联unit的启用状态和依赖文件的下载状态
     * */
    @JvmOverloads
    fun queryUnitInfoWithTypeSerious(
        config: UnitConfig,
        filter: QueryFilter? = null
    ): UnitQueryInfo {
        // Walks the unit and every related unit. The unit itself is judged with the caller's
        // filter, and its relates with a copy that has no specifyScene. Local relates add their
        // dependency files to one shared fileWrapper, so a file shared by two relates is evaluated
        // once. The first disabled relate provides disableType. For example, if A relates to a
        // disabled B, the result is enable false with B's disableType, while A's missing strict
        // file still sets downloadType 1.
        val unitInfo = UnitQueryInfo(config.unitId, config.unitName)
        var f = filter
        // 关联unit使用去掉scene的filter副本
        if (f != null) {
            f = f.clone()
            f?.specifyScene = null
        }

        /**
         * 是否所有的依赖关联关系都可用
         * */
        var totalEnable = true
        /*
         * 记录所有不可用的relate联系
         */
        val disableRelateList = mutableListOf<Pair<Int, DisableType>>()
        // The map includes the unit itself under its own id, and that entry is the one that
        // receives the unscoped check below.
        val relateMap: Map<Int, UnitConfig> = totalRelates(config)
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d(
                "RensaLia-${TAG}",
                "queryUnitInfoWithTypeSerious, unitId:${config.unitId} filter:$filter, " +
                        "relates: ${relateMap.keys.joinToString()}"
            )
        }

        relateMap.forEach { (_, relate) ->
            val result: Pair<Boolean, DisableType> = if (config.unitId == relate.unitId) {
                relate.isEnableWithFilter(filter)
            } else {
                relate.isEnableWithFilter(f)
            }
            val enable = result.first
            val disableType = result.second
            // Only local relates contribute file status. Cloud relates affect only the enable
            // result.
            if (relate.isLocal()) {
                // The returned trace is used only for logging; the download state is written into
                // unitInfo.fileWrapper.
                val errorTrace = updateWrapperWithFileStatus(relate, unitInfo.fileWrapper)
                if (errorTrace.isNotEmpty() && LogUtil.logLevel <= Log.DEBUG) {
                    Log.d(
                        "RensaLia-${TAG}", "queryUnitInfoWithTypeSerious, " +
                                "${relate.unitId} is local, " +
                                "error trace: $errorTrace"
                    )
                }
            }
            if (!enable) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d(
                        "RensaLia-${TAG}",
                        "queryUnitInfoWithTypeSerious, isEnabled: false, config id: ${config.unitId}"
                    )
                }
                // Every disabled relate is recorded for the trace log, but only the first one sets
                // disableType.
                disableRelateList.add(relate.unitId to disableType)
                // 只记录第一个不可用的原因
                if (totalEnable) {
                    unitInfo.disableType = disableType
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i(
                            "RensaLia-${TAG}",
                            "queryUnitInfoWithTypeSerious, totalEnable: false, " +
                                    "config id: ${config.unitId}, relate id: ${relate.unitId}"
                        )
                    }
                }
                totalEnable = false
            }
        }

        if (disableRelateList.isNotEmpty() && LogUtil.logLevel <= Log.INFO) {
            Log.i(
                "RensaLia-${TAG}",
                "queryUnitInfoWithTypeSerious, disabled relates trace: ${disableRelateList.joinToString()}"
            )
        }
        unitInfo.enable = totalEnable
        // The download type and size come from the wrapper that all local relates filled in, not
        // from any single relate.
        unitInfo.downloadType = unitInfo.fileWrapper.downloadType
        unitInfo.fullDownloadSize = unitInfo.fileWrapper.totalDownloadSize
        return unitInfo
    }

    /*
     * 根据本地文件和更新文件的状态，更新wrapper中每个依赖文件的下载类型
     * downloadType: 0 不需要下载，1 必须下载，2 可选下载
     * */
    private fun updateWrapperWithFileStatus(
        config: UnitConfig,
        wrapper: FileQueryWrapper
    ): ErrorTrace {
        // Handles each dependency id only once per wrapper. First the local state sets the type: a
        // valid installed file gets 0, a non-strict missing one gets 2, and a strict missing one
        // gets 1. A newer update or a force entry can then raise it. For example, a strict file
        // installed valid at version 4 with update 6 and no force entry goes from 0 to 2, and the
        // wrapper moves from 0 to 2. With a force maxVersion of 5, both become 1.
        val errors = ErrorTrace()
        val files = config.getDependencyIfLocal()
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d(
                "RensaLia-${TAG}",
                "updateWrapperWithFileStatus, cur: ${config.unitId}, ${config.unitName}, " +
                        "dependencies: $files"
            )
        }
        files.forEach {
            // Skips ids that an earlier relate already evaluated into this wrapper, so shared
            // files are counted once.
            if (wrapper.totalMap[it.id] == null) {
                val fileInfo = FileQueryInfo(it.id)
                // Returns the validity and the installed version together; a version of zero or
                // less means nothing is installed.
                val pair = localStore.isLocalFileValid(it.id)
                val isValid = pair.first
                val installedVersion: Long = pair.second
                if (!isValid) {
                    LogUtil.warn(
                        TAG,
                        "updateWrapperWithFileStatus, local file $it, invalid, version: $installedVersion"
                    )
                }

                /*
                 * A valid local file needs no download.
                 */
                if (isValid && installedVersion > 0) {
                    fileInfo.downloadType = 0
                } else if (!it.strict) {
                    /*
                     * A non-strict dependency without a valid local file
                     * is an optional download.
                     */
                    fileInfo.downloadType = 2
                } else {
                    /*
                     * Otherwise the strict dependency must be downloaded.
                     */
                    fileInfo.downloadType = 1
                    // The wrapper is only ever raised in this method: 0 can become 2 or 1, 2 can
                    // become 1, and nothing lowers 1.
                    wrapper.downloadType = 1

                    // A strict file that is installed but invalid is reported as an incompatible
                    // version; one with no installed version is reported as missing.
                    if (installedVersion > 0) {
                        if (LogUtil.logLevel <= Log.DEBUG) {
                            Log.d(
                                "RensaLia-${TAG}",
                                "updateWrapperWithFileStatus, local file $it not compat: ($it, $installedVersion)"
                            )
                        }
                        errors.addErrorInfo(ErrorCode.INCOMPATIBLE_VERSION, it.id)
                    } else {
                        LogUtil.debug(
                            TAG,
                            "updateWrapperWithFileStatus, missing file, $it"
                        )
                        errors.addErrorInfo(ErrorCode.LOCAL_FILE_UNFOUNDED, it.id)
                    }
                }
                if (fileInfo.downloadType != 0) {
                    LogUtil.debug(
                        TAG,
                        "updateWrapperWithFileStatus, $it downloadType initialised by the local to ${fileInfo.downloadType}"
                    )
                }

                /*
                 * Now compare the local version with the update version.
                 */
                val updateFile: AIFile? = updateStore.getFile(it.id)
                if (updateFile != null && updateFile.unitVersion > installedVersion) {
                    // 云端有更新版本
                    if (fileInfo.downloadType == 0) {
                        LogUtil.debug(
                            TAG,
                            "updateWrapperWithFileStatus NOT_NEED_TO_DOWNLOAD update:$updateFile"
                        )
                        if (isNeedForceUpdate(config, it.id, installedVersion)) {
                            fileInfo.downloadType = 1
                            wrapper.downloadType = 1
                            errors.addErrorInfo(ErrorCode.NEED_UPDATE_FORCED, it.id)
                        } else {
                            fileInfo.downloadType = 2
                            errors.addErrorInfo(ErrorCode.NEED_UPDATE, it.id)
                        }
                    }
                    // 被依赖的所有文件，如果有一个需要下载，那么这个表的downloadType就不会再改回不需要下载
                    if (wrapper.downloadType == 0) {
                        LogUtil.debug(
                            TAG,
                            "updateWrapperWithFileStatus NOT_NEED_TO_DOWNLOAD 2 update:$updateFile"
                        )
                        // If the wrapper was still 0, a force update here raises a non-strict
                        // missing file from 2 to 1. When the wrapper is already non-zero, that
                        // file stays at 2.
                        if (isNeedForceUpdate(config, it.id, installedVersion)) {
                            wrapper.downloadType = 1
                            fileInfo.downloadType = 1
                        } else {
                            wrapper.downloadType = 2
                        }
                    }
                    // The update's size is recorded for every file that has a newer update.
                    // totalMap only receives this id at the end of the iteration, so each file
                    // adds its size to the total once.
                    fileInfo.fullDownloadSize = updateFile.fileSize
                    if (wrapper.totalMap[it.id] == null) {
                        wrapper.totalDownloadSize += fileInfo.fullDownloadSize
                    }
                } else if (updateFile == null) {
                    LogUtil.warn(
                        TAG,
                        "updateWrapperWithFileStatus, $it skipped updating for no matching config"
                    )
                } else if (isNeedForceUpdate(config, it.id, installedVersion)) {
                    wrapper.downloadType = 1
                    fileInfo.downloadType = 1
                    errors.addErrorInfo(ErrorCode.NEED_UPDATE_FORCED, it.id)
                    LogUtil.debug(
                        TAG,
                        "updateWrapperWithFileStatus, $it need force Update, local version $installedVersion"
                    )
                } else {
                    LogUtil.debug(
                        TAG,
                        "updateWrapperWithFileStatus, $it skipped updating for update version ${updateFile.unitVersion}, " +
                                "local version $installedVersion"
                    )
                }
                LogUtil.debug(
                    TAG,
                    "updateWrapperWithFileStatus, $it downloadType updated by the update to ${fileInfo.downloadType}"
                )
                wrapper.totalMap[it.id] = fileInfo
            }
        }
        return errors
    }

    /**
     * Finds the force entry whose string id equals the number. With no entry the result is false.
     * For an entry with maxVersion 3, installed 2 gives true, installed 4 gives false unless 4 is
     * in versionList, and a missing file (version 0) also gives true.
     */
    private fun isNeedForceUpdate(config: UnitConfig, id: Int, oldVersion: Long): Boolean {
        val ids = config.forceUpdateVersionList.find {
            it.id == id.toString()
        }
        // l1: 当前版本在强制更新的版本列表中
        // l2: 当前版本不大于强制更新的最大版本
        return ids != null && (ids.versionList.contains(oldVersion) || ids.maxVersion >= oldVersion)
    }

    // 递归查询所有关联的unit，平铺成map，key为unitId
    fun totalRelates(config: UnitConfig): Map<Int, UnitConfig> {
        // A plain HashMap, so iteration is not in insertion order. The "first disabled relate" and
        // the distinctBy results of the callers depend on this order.
        val linkedHashMap = hashMapOf<Int, UnitConfig>()
        totalRelates(config, linkedHashMap)
        return linkedHashMap
    }

    /**
     * Depth-first walk that inserts a unit before visiting its relates, so cycles end. For
     * example, A relates to B and B relates to A: A is inserted, then B, and B's relate A is
     * already present. Relate ids with no config are dropped.
     */
    private fun totalRelates(unit: UnitConfig, result: HashMap<Int, UnitConfig>) {
        // 放入整体参照地图，不能有重复的
        if (result[unit.unitId] == null) {
            result[unit.unitId] = unit

            unit.getRelateUnits().mapNotNull { getUnitById(it) }.forEach { config ->
                if (result[config.unitId] == null) {
                    totalRelates(config, result)
                }
            }
        }
    }

    /**
     * Reads localStore directly, so unlike the lookups based on unitTable it does not run load()
     * first.
     */
    fun getUnitByName(unitName: String): UnitConfig? {
        return localStore.getUnitConfig(unitName)
    }

    /**
     * Linear scan of the table that returns the first config with that id, or null.
     */
    fun getUnitById(unitId: Int): UnitConfig? {
        return unitTable.values.find { it.unitId == unitId }
    }

    /**
     * Ids not in the table are ignored, so the result can hold fewer configs than were requested.
     */
    fun getUnitByIdBatch(targetIds: Set<Int>): Set<UnitConfig> {
        val allEnable = unitTable.filter {
            targetIds.contains(it.value.unitId)
        }.values.toSet()
        return allEnable
    }

    /**
     * 查询检测的结果，是否正常
     * */
    fun checkLocalValidBySceneName(sceneName: String, filter: QueryFilter?): Boolean {
        // Sets filterCloud on the caller's filter through localEnabledGroupByScene. A scene with
        // no local enabled units is invalid. Each unit is looked up again by id and must be fully
        // enabled with all files complete (isEnableAndFull). The method returns at the first
        // failure.
        val mark = "checkLocalValidBySceneName, $sceneName,"
        val list: List<UnitConfig> = localEnabledGroupByScene(sceneName, filter)
        if (list.isEmpty()) {
            LogUtil.info(TAG, "$mark invalid, config list is empty")
            return false
        }
        LogUtil.debug(TAG, "$mark list ${list.map { it.unitId }.joinToString()}")
        list.forEach {
            LogUtil.debug(TAG, "$mark id: ${it.unitId}, name: ${it.unitName}")
            val match: UnitConfig? = getUnitById(it.unitId)
            val result = if (match != null) {
                val enable = queryUnitInfoWithTypeSerious(match, filter).isEnableAndFull()
                if (!enable) {
                    LogUtil.info(TAG, "$mark, invalid, not enable or full, ${it.unitId} ${it.unitName}")
                }
                enable
            } else {
                LogUtil.info(TAG, "$mark invalid, fail to find the config of ${it.unitId} ${it.unitName}")
                false
            }
            if (!result) {
                return false
            }
        }
        LogUtil.info(TAG, "$mark valid")
        return true
    }

    /**
     * The groups come from loadLocalEnabledGroupByScenes, which also requires isLLMGroup, unlike
     * the single-scene check. Every requested name gets an entry: it starts true, becomes false
     * when the name has no units, and becomes false at the first unit that fails, after which the
     * loop moves to the next scene.
     */
    fun checkLocalValidBySceneNames(sceneName: List<String>, filter: QueryFilter?): Map<String, Boolean> {
        val mark = "checkLocalValidBySceneName, $sceneName,"
        val configMap = loadLocalEnabledGroupByScenes(sceneName, filter)
        val resultMap = hashMapOf<String, Boolean>()
        outer@ for ((name, list) in configMap) {
            resultMap[name] = true
            if (list.isEmpty()) {
                LogUtil.info(TAG, "$mark invalid, sceneName $name config list is empty")
                resultMap[name] = false
                continue
            }
            LogUtil.debug(TAG, "$mark list ${list.map { it.unitId }.joinToString()}")
            for (config in list) {
                LogUtil.debug(TAG, "$mark id: ${config.unitId}, name: ${config.unitName}")
                val match: UnitConfig? = getUnitById(config.unitId)
                val result = if (match != null) {
                    val enable = queryUnitInfoWithTypeSerious(match, filter).isEnableAndFull()
                    if (!enable) {
                        LogUtil.info(TAG, "$mark, invalid, not enable or full, ${config.unitId} ${config.unitName}")
                    }
                    enable
                } else {
                    LogUtil.info(TAG, "$mark invalid, fail to find the config of ${config.unitId} ${config.unitName}")
                    false
                }
                if (!result) {
                    resultMap[name] = false
                    continue@outer
                }
            }
            LogUtil.info(TAG, "$mark $name valid")
        }
        return resultMap
    }

    /**
     * Returns the units of the detect that pass the filter's enable check. Relates and files are
     * not checked here.
     */
    fun enabledGroupByDetect(
        detectName: String,
        filter: QueryFilter? = null
    ): List<UnitConfig> {
        val allEnable = unitTable.filter {
            (it.value.detectName == detectName) && it.value.isEnableWithFilter(filter).first
        }.values.toList()
        return allEnable
    }

    /**
     * An all-scene name returns every enabled unit, local or cloud. Otherwise a unit needs a
     * scenes list containing the name and must pass the enable check; a null scenes list never
     * matches.
     */
    fun enabledGroupByScene(
        sceneName: String,
        queryFilter: QueryFilter? = null
    ): List<UnitConfig> {
        if (SceneName.isAllScene(sceneName)) {
            val all : MutableList<UnitConfig> = unitTable.map { it.value }.toMutableList()
            return all.filter { it.isEnableWithFilter(queryFilter).first }
        } else {
            return unitTable.filter {
                val scenes = it.value.scenes
                scenes?.contains(sceneName) ?: false && it.value.isEnableWithFilter(queryFilter).first
            }.values.toList()
        }
    }

    /**
     * Sets filterCloud to true on the caller's filter before selecting. In the named-scene branch
     * a unit must list the scene, be local and be enabled. In the all-scene branch only the enable
     * check is applied.
     */
    fun localEnabledGroupByScene(
        sceneName: String,
        queryFilter: QueryFilter?
    ): List<UnitConfig> {
        queryFilter?.filterCloud = true
        return if (SceneName.isAllScene(sceneName)) {
            unitTable.filter {
                it.value.isEnableWithFilter(queryFilter).first
            }.values.toList()
        } else {
            unitTable.filter {
                val scenes = it.value.scenes
                scenes?.contains(sceneName) ?: false
                        && it.value.isLocal()
                        && it.value.isEnableWithFilter(queryFilter).first
            }.values.toList()
        }
    }

    /**
     * Sets filterCloud on the caller's filter, then pre-seeds an empty list for every requested
     * name, so names with no matching unit still appear with an empty list. A unit is added to
     * each requested scene it lists, provided it is local, in the LLM group and enabled.
     */
    fun loadLocalEnabledGroupByScenes(
        sceneName: List<String>,
        queryFilter: QueryFilter?
    ): Map<String, List<UnitConfig>> {
        queryFilter?.filterCloud = true
        val linkedHashMap = hashMapOf<String, MutableList<UnitConfig>>()
        sceneName.forEach { name ->
            linkedHashMap[name] = mutableListOf()
        }

        unitTable.forEach { (_, unitConfig) ->
            sceneName.forEach { name ->
                val scenes = unitConfig.scenes
                if (scenes?.contains(name) ?: false && unitConfig.isLocal() && unitConfig.isLLMGroup()
                    && unitConfig.isEnableWithFilter(queryFilter).first
                ) {
                    linkedHashMap[name]?.add(unitConfig)
                }
            }

        }
        return linkedHashMap
    }


    /*=====================dump=======================*/
    fun dumpAllUnitConfig(dumpTags: DumpTag, writer: IndentingPrintWriter) {
        // Prints a header only when the table is non-empty, then dumps each unit through
        // dumpUnitConfigById, which resolves the id back to a config.
        val configValues = unitTable.values
        if (configValues.isNotEmpty()) {
            writer.println("The following dumps the information for the unit configs, count: ${configValues.size}.")
            writer.println("All unitIds: ${configValues.map { it.unitId }}")
            writer.println("----------------------------")
        }
        configValues.forEach {
            dumpUnitConfigById(dumpTags, it.unitId.toString(), writer)
            writer.println()
        }
    }

    /**
     * If the id cannot be resolved, getConfigToDump has already printed a message, and nothing is
     * written to the writer.
     */
    fun dumpUnitConfigById(dumpTags: DumpTag, unitId: String, writer: IndentingPrintWriter) {
        val config = getConfigToDump(unitId) ?: return
        config.dumpInfo(dumpTags, writer)

        dumpInstalledUnitInfo(config, writer)
    }

    /**
     * Groups every change-log entry by the first value of its "id" key and skips entries without
     * that key. Ids keep the order in which they are first seen. Within an id, entries are sorted
     * by record timestamp and then by the log's string form; two entries equal on both count as
     * one in the TreeSet.
     */
    fun dumpAllConfigChangeLogGroupById(writer: IndentingPrintWriter) {
        val records = ConfigChangeLogRecorder.getAllRecords()
        val groupContent = LinkedHashMap<String, SortedSet<Pair<UpdateRecord, Map<String, List<String>>>>>()
        records.forEach { (updateRecord, associatedLogs) ->
            associatedLogs.forEach { log ->
                val idValues = log["id"] ?: return@forEach
                val id = idValues.first() ?: return@forEach
                groupContent.computeIfAbsent(id) {
                    TreeSet<Pair<UpdateRecord, Map<String, List<String>>>>(
                        compareBy({ it.first.timeStamp }, { it.second.toString() })
                    )
                }.add(Pair(updateRecord, log))
            }
        }
        groupContent.forEach { (id, pairs) ->
            /* 处理同一个 id 相关的 update 事件 */
            writer.println("Change log for id: $id, count: ${pairs.size}.\n")
            pairs.forEachIndexed { index, (updateRecord, associatedLogs) ->
                writer.println("UpdateEvent[$index]")
                updateRecord.dump(writer)
                writer.println()

                writer.println("The associated record:")
                associatedLogs.dump(writer)
                writer.println()
            }
            writer.println()
        }
    }

    /**
     * Filters each event's logs down to those whose first "id" value matches. The index counts
     * every event, including those with no match, so the printed numbers match positions in the
     * full record list, and a blank line is written for every event.
     */
    fun dumpConfigChangeLog(unitId: String, writer: IndentingPrintWriter) {
        ConfigChangeLogRecorder.getAllRecords().mapValues {
            it.value.filter { map ->
                map["id"]?.first() == unitId
            }
        }.entries.forEachIndexed { index, (config, changeLog) ->
            // only print records with non-empty associated changelogs.
            if (changeLog.isNotEmpty()) {
                writer.println("Event[$index]:")
                config.dump(writer)
                writer.println()
                writer.println("The associated change log:")
                changeLog.forEach { it.dump(writer) }
            }
            writer.println()
        }
    }

    /**
     * Dumps every event in record order, followed by all of its change logs.
     */
    fun dumpAllConfigChangeLogGroupByEvent(writer: IndentingPrintWriter) {
        val allRecords = ConfigChangeLogRecorder.getAllRecords()
        writer.println("Dumps the information config change log, aggregated by event, total event count: ${allRecords.size}.\n")
        allRecords.entries.forEachIndexed { index, (updateRecord, srcRecord) ->
            writer.println("Event[$index]:\n")
            updateRecord.dump(writer)
            writer.println()

            writer.println("Config changes by Event[$index], count: ${srcRecord.size}")
            srcRecord.forEach { congLog ->
                writer.println()
                congLog.dump(writer)
            }
            writer.println()
        }
    }

    /**
     * Walks every asset source whose id matches, so an id provided by several sources is printed
     * once per source, each followed by its install info.
     */
    fun dumpSourceById(unitId: String, writer: IndentingPrintWriter) {
        writer.println("Single Source Info For : $unitId")
        writer.println("----------------------------")
        for (wrapper in assetStore.repeatableOrangeResList) {
            if (wrapper.resConfig.id == unitId) {
                writer.println("Unit File Name : ${wrapper.resConfig.fileName}")
                writer.println("Unit Version : ${wrapper.resConfig.version}")
                writer.println("Unit Schema Version : ${wrapper.resConfig.schemaVersion}")
                writer.println("Unit Path : ${wrapper.subSource}")
                writer.println()
                writer.println("----------------------------")
                dumpUnitInstallInfo(unitId.toInt(), writer)
                writer.println()
            }
        }

    }

    /**
     * Dumps every bundled asset config together with the installed state of its unit id.
     */
    fun dumpAllAssetConfigs(dumpTags: DumpTag, writer: IndentingPrintWriter) {
        val assetConfigs = assetStore.loadAssetUnits()
        if (assetConfigs.isNotEmpty()) {
            writer.println("The following dumps the information for the asset configs, count: ${assetConfigs.size}.")
            writer.println("All unitIds: ${assetConfigs.map { it.unitId }}")
            writer.println("----------------------------")
        }
        assetConfigs.forEach {
            it.dumpInfo(dumpTags, writer)

            dumpUnitInstallInfo(it.unitId, writer)

            writer.println()
        }
    }

    /**
     * Writes a "no preset config" line when no asset config has the id; otherwise it dumps the
     * first match.
     */
    fun dumpAssetConfig(dumpTags: DumpTag, unitId: Int, writer: IndentingPrintWriter) {
        val assetConfig = assetStore.loadAssetUnits().find {
            it.unitId == unitId
        }
        if (assetConfig == null) {
            writer.println("no preset config for ID: $unitId")
            writer.println()
        } else {
            writer.println("The following dumps the information for the asset configs $unitId, ${assetConfig.unitName}.")
            assetConfig.dumpInfo(dumpTags, writer)
        }
    }

    /**
     * Only asset configs with preinstallWithUnit set are listed, each with its install info
     * indented one level.
     */
    fun dumpAllAssetPaths(writer: IndentingPrintWriter) {
        val assetConfigs = assetStore.loadAssetUnits().filter {
            it.preinstallWithUnit
        }

        writer.println("The following dumps the information for the asset installed, count: ${assetConfigs.size}.")
        writer.println("----------------------------")
        assetConfigs.forEach {
            writer.println("UnitId : ${it.unitId}")
            writer.println("UnitName : ${it.unitName}")

            writer.increaseIndent()
            dumpUnitInstallInfo(it.unitId, writer)
            writer.decreaseIndent()

            writer.println()
        }
    }

    /**
     * Only resets the asset store's merged stamp; no merge or reload runs within this call.
     */
    fun triggerUpdateFromAssets(writer: IndentingPrintWriter) {
        assetStore.resetMergedStamp()
        writer.println()
        writer.println("Triggered update")
    }

    /**
     * A missing installed configuration prints null for both versions and for the path. A path
     * that is a symbolic link is printed as its link target instead.
     */
    private fun dumpUnitInstallInfo(unitId: Int, writer: IndentingPrintWriter) {
        val installedInfo: InstallConfiguration? =
            localStore.getLocalLastConfiguration(unitId)

        writer.println("Installed Version : ${installedInfo?.version}")
        writer.println("Scheme Version : ${installedInfo?.schemaVersion}")

        val path = installedInfo?.sourcePath
        if (path != null) {
            val file = File(path)
            if (FileUtil2.isSymbolicLink(file)) {
                val link = FileUtil2.readSymbolicLink(file)
                writer.println("Source Link : $link")
            } else {
                writer.println("Source Path : $path")
            }
        } else {
            writer.println("Source Path : null")
        }
    }

    /**
     * Prints the unit's own install info, then the install info of each child id, indented one
     * level.
     */
    private fun dumpInstalledUnitInfo(config: UnitConfig, writer: IndentingPrintWriter) {

        /*
         * print extra local config info
         */
        writer.println("Unit Install Info: ")
        dumpUnitInstallInfo(config.unitId, writer)

        writer.println("Unit Config Dependency Information:")
        writer.println("----------------------------")
        writer.println("Rely Units         : ${config.getChildren()}")
        config.getChildren().forEach {
            writer.increaseIndent()

            writer.println("Unit Id            : $it")

            dumpUnitInstallInfo(it, writer)

            writer.println()

            writer.decreaseIndent()
        }
    }

    /**
     * Ids that are not numeric and ids that are not found both return null. The messages go to
     * standard output, not to the dump writer.
     */
    private fun getConfigToDump(unitId: String): UnitConfig? {
        val config: UnitConfig?
        try {
            config = getUnitById(unitId.toInt())
        } catch (e: NumberFormatException) {
            println("unitId input error, please check!")
            return null
        }
        if (config == null) {
            println("Can not find matched unitConfig, please check unitId!")
            return null
        }
        return config
    }

    /**
     * 更新老化legacy特性相关操作
     */
    fun updateLegacyMapWithConfigFile(configPath: String?) {
        // Passes the nullable path straight to legacyRouter.
        legacyRouter.updateWithConfigFile(configPath)
    }

    /**
     * Concatenates the per-detect results and keeps the first file for each unitId; the check is a
     * linear search of the list built so far. The merged list is filtered for legacy ids before it
     * is returned.
     */
    fun getAllDownloadFileByDetects(detectNames: List<String>, filter: QueryFilter?): List<AIFile> {
        return mutableListOf<AIFile>().apply {
            detectNames.forEach { detectName ->
                val files = allNeedDownloadFilesByDetect(detectName, filter)
                files.forEach { file ->
                    if (this.firstOrNull { file.unitId == it.unitId } == null) {
                        this.add(file)
                    }
                }
            }
        }.let {
            filterNotLegacy(it)
        }
    }

    /**
     * Looks only at the listed ids and does not expand dependencies or relates. Unknown or
     * disabled ids are skipped. A listed id is returned when its update is newer or a force update
     * applies.
     */
    fun getAllDownloadFileByIds(unitIds: List<Int>, filter: QueryFilter?): List<AIFile> {
        val result = unitIds.mapNotNull { id ->
            val unit = getUnitById(id)
            if (unit != null && unit.isEnableWithFilter(filter)?.first == true) {
                val installedVersion: Long = localStore.getLocalUnitVersion(id)
                val updateFile: AIFile? = updateStore.getFile(id)
                if (updateFile != null && (updateFile.unitVersion > installedVersion
                            || isNeedForceUpdate(unit, id, installedVersion))
                ) {
                    updateFile.publishVersion = unit.publishVersion
                    updateFile
                } else {
                    null
                }
            } else {
                null
            }
        }
        return filterNotLegacy(result)
    }

    /**
     * Runs only below the version threshold. If the table holds a config under the OCR name, its
     * isSupport() value is written to the provider under ENABLE_KEY. A provider that cannot be
     * found yields a null client, so nothing is written, and any exception is caught and logged.
     */
    fun updateOcrStatusToSuperText() {
        if (ApiVersionUtils.oplusVersion < 33) {
            LogUtil.info(TAG, "updateOcrStatusToSuperText")
            val ocrArConfig = unitTable.get(UNIT_NAME_OCR_AR)
            ocrArConfig?.let { config ->
                runCatching {
                    val uri = Uri.parse(SUPER_TEXT_URI)
                    val contentValues = ContentValues()
                    contentValues.apply { put(ENABLE_KEY, config.isSupport()) }
                    context.contentResolver.acquireUnstableContentProviderClient(uri)?.use { client ->
                        client.update(uri, contentValues,null, null)
                    }
                }.onFailure {
                    LogUtil.info(TAG, "updateOcrStatusToSuperText remote failed. $it")
                }
            }
        }
    }

    /**
     * Supplies instances of the router through the private constructor and holds the keys and
     * constants used by the instance code.
     */
    companion object : SingletonHolder<UnitRouter, Context>(::UnitRouter) {
        private const val TAG = "UnitRouter"
        /**
         * A key-value store named after TAG and created on first use. The instance reads it while
         * initialising lastLocalUpdateAssetsStamp.
         */
        private val commonRW: KeyValueStore by lazy { OKVRW.getRW(TAG) }
        private const val KEY_LAST_LOCAL_UPDATE_ASSETS_STAMP = "last_local_update_assets_stamp"
        private const val AUTO_RECYCLE_TIME = 2 * 60 * 1000L

        //---OCR Plan Operations Start---
        private const val SUPER_TEXT_URI = "content://com.oplus.supertextinput.provider/menu"
        /**
         * Key looked up directly in unitTable, which this class keys by unit name.
         */
        private const val UNIT_NAME_OCR_AR = "ocr_ar"
        private const val ENABLE_KEY = "enable"
        //---OCR Plan Operations End---
    }

}
