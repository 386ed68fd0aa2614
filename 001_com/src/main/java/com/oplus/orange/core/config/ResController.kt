/*
 * Keeps a merged manifest of resource entries, one per id, each holding a current and a previous
 * InstallConfiguration, and stores it through KVTool. initConfig loads the stored manifest and
 * per-scheme presets, then parses a JSON list of ResConfig. It drops entries whose files are
 * missing, merges newer versions in, and removes entries that fail validation. After that,
 * registerNewConfig, copied, uninstall and checkAndUpdateCurState change single entries and write
 * them back through kv. An entry whose current and previous both become invalid falls back to a
 * preset or is deleted. Most public methods are @Synchronized on the instance, and
 * registerNewConfig refuses to work until initConfig has set isInit and a manifest exists.
 */
package com.oplus.orange.core.config

import android.content.Context
import android.util.ArrayMap
import com.google.gson.reflect.TypeToken
import com.oplus.orange.core.base.OError
import com.oplus.orange.core.utils.FileUtil
import com.oplus.orange.core.utils.OrangeLog
import com.oplus.orange.core.utils.Utils
import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

class ResController(
    val context: Context
) {
    companion object {
        private const val TAG = "ResController"
    }

    /**
     * Null until initConfig parses the stored manifest or builds one; its rootDir is the outDir of
     * the last merge.
     */
    private var mergeManifest: ResManifest? = null
    private var kv = KVTool(context)
    /**
     * Set at the end of every initConfig call, including calls that only log or skip the merge.
     */
    private var isInit = AtomicBoolean(false)

    /**
     * Keyed by scheme ("assets" or "file"); a value can be null when kv holds no presets for that
     * scheme.
     */
    private val presetsMap = ArrayMap<String, Presets?>(2)
    /**
     * Marks schemes whose presets were rebuilt in this instance, so a repeated initConfig for the
     * same scheme only logs a warning.
     */
    private var initFlagMap = ArrayMap<String, Boolean>(2)

    @Synchronized
    fun getRootDir(): String? {
        return mergeManifest?.rootDir
    }

    /**
     * Example: rootDir "/r", id "a", version 3 gives "/r/a/3" with an empty subDir and "/r/x/a/3"
     * with subDir "x"; null when no manifest is loaded.
     */
    fun getResDir(id: String, version: Int, subDir: String): String? {
        val rootDir = mergeManifest?.rootDir ?: return null
        return if (subDir.isEmpty()) {
            rootDir + "${File.separator}$id${File.separator}$version"
        } else {
            rootDir + "${File.separator}$subDir${File.separator}$id${File.separator}$version"
        }
    }

    /**
     * Keeps only the descriptive fields; state, source scheme/path, copied path and times are
     * dropped.
     */
    fun transformToResConfig(configuration: InstallConfiguration): ResConfig {
        return ResConfig(
            configuration.id, configuration.version,
            configuration.name, configuration.sourceSize,
            configuration.sourceHash, configuration.type, configuration.subInstallDir
        )
    }

    /**
     * Every entry built here starts as REGISTERED and is stamped with the current time.
     */
    private fun transformNewConfig(
        config: ResConfig,
        scheme: String, path: String
    ): InstallConfiguration {
        return InstallConfiguration(
            id = config.id, version = config.version,
            name = config.fileName, type = config.type,
            state = InstallState.REGISTERED,
            sourceScheme = scheme, sourcePath = path,
            sourceSize = config.fileSize, sourceHash = config.fileHash,
            subInstallDir = config.subDir,
            updateTime = Utils.currentFormatTime()
        )
    }

    /**
     * Finds the preset entry for id and points its source at resDir plus file name, or the bare
     * file name when resDir is empty; the result is labelled with the "assets" scheme.
     */
    private fun createConfiguration(presets: Presets?, id: String): InstallConfiguration? {
        presets ?: return null
        val configList = presets.configList ?: return null
        val info = configList.find { it.id == id }
        info ?: return null
        var resDir = presets.resDir
        if (resDir.isNotEmpty()) {
            resDir = resDir + File.separator
        }
        val path = resDir + info.fileName
        return transformNewConfig(info, "assets", path)
    }

    /**
     * Each config becomes an entry with only current set; rootDir is left for initConfig to fill
     * in.
     */
    private fun createManifestFromConfigList(
        configList: List<ResConfig>,
        scheme: String, resParentDir: String
    ): ResManifest {
        val manifest = ResManifest()
        var baseDir = resParentDir
        if (baseDir.isNotEmpty()) {
            baseDir = baseDir + File.separator
        }
        for (config in configList) {
            val path = baseDir + config.fileName
            Configurations().apply {
                id = config.id
                current = transformNewConfig(config, scheme, path)
                manifest.configurationList.add(this)
            }
        }
        return manifest
    }

    /**
     * Removal goes through the iterator so the list can shrink while it is walked without a
     * ConcurrentModificationException.
     */
    private fun correctManifest(manifest: ResManifest) {
        val iterator = manifest.configurationList.iterator()
        while (iterator.hasNext()) {
            val configurations = iterator.next()
            if (!correctConfiguration(configurations)) {
                iterator.remove()
            }
        }
    }

    /**
     * Returns false only when both versions are gone and neither the "assets" nor the "file"
     * presets list the id; the caller then removes the entry.
     */
    private fun correctConfiguration(configuration: Configurations): Boolean {
        var cur = configuration.current
        var pre = configuration.previous
        // An invalid previous is simply dropped.
        if (pre != null && !checkValid(pre)) {
            pre = null
            configuration.previous = null
        }
        // An invalid current is replaced by the previous (which is now known valid or null), so
        // the entry rolls back one version and keeps no previous.
        if (cur != null && !checkValid(cur)) {
            cur = pre
            if (cur != null) {
                cur.updateTime = Utils.currentFormatTime() // update time
            }
            configuration.current = cur
            pre = null
            configuration.previous = null
        }
        if (cur == null && pre == null) {
            val resId = configuration.id
            cur = createConfiguration(presetsMap["assets"], resId)
            if (cur == null) {
                cur = createConfiguration(presetsMap["file"], resId)
            }
            if (cur == null) {
                return false
            }
        }
        return true
    }

    /**
     * The JSON list is read only when both configName and configInput are non-null; otherwise the
     * presets carry a null list, and mergeNew then leaves the manifest unchanged.
     */
    private fun initPresets(
        version: Int, resParentDir: String,
        configName: String?, configInput: InputStream?,
        scheme: String
    ): Presets {
        val type = object : TypeToken<ArrayList<ResConfig>>() {}.type
        val configList = if (configName != null && configInput != null) {
            val list = Utils.parseJsonWithInput(configInput, type) as ArrayList<ResConfig>?
            filterAndCorrectConfig(list, resParentDir, scheme)
        } else {
            null
        }
        val presets = Presets().apply {
            this.version = version
            this.resDir = resParentDir
            this.scheme = scheme
            this.configList = configList
        }
        // The presets are cached, persisted and the scheme is flagged done in one step, so later
        // initConfig calls for this scheme do nothing.
        presetsMap[scheme] = presets
        kv.setPresets(presets)
        initFlagMap[scheme] = true
        OrangeLog.dMask(TAG, "initPresets " + presets)
        return presets
    }

    /**
     * Mutates the list in place: configs with no matching file under parentDir are removed, and
     * the rest get the full child name, extension included, as fileName.
     */
    private fun filterAndCorrectConfig(
        list: ArrayList<ResConfig>?,
        parentDir: String, scheme: String
    ): ArrayList<ResConfig>? {
        val configList = list ?: return null
        val fileNames = if (scheme == "assets") {
            FileUtil.getChildrenFromAssets(context, parentDir)
        } else {
            FileUtil.getChildrenFromFile(parentDir)
        }
        OrangeLog.d(TAG, "filterAndCorrectConfig fileNames $fileNames")
        val iterator = configList.iterator()
        while (iterator.hasNext()) {
            val resConfig = iterator.next()
            // The first child in listing order wins. Example: children ["font.zip", "img"]: config
            // "font" matches "font.zip" by prefix if ResType.match(".zip", type) holds, and config
            // "img" matches exactly because it has no dot.
            var findFileName = fileNames.find {
                val index = it.indexOf(".")
                if (it == resConfig.fileName) {
                    // An exact name that contains a dot must also pass the extension check.
                    index == -1 || ResType.match(it.substring(index), resConfig.type)
                } else {
                    index != -1
                        && it.substring(0, index) == resConfig.fileName
                        && ResType.match(it.substring(index), resConfig.type)
                }
            }
            if (findFileName == null) {
                iterator.remove()
            } else {
                resConfig.fileName = findFileName
            }
        }
        return configList
    }

    /**
     * Returns the old manifest unchanged for a null list and a fresh one when there is no old
     * manifest; otherwise it updates the old manifest in place.
     */
    private fun mergeNew(
        configList: List<ResConfig>?,
        oldManifest: ResManifest?,
        scheme: String, resParentDir: String
    ): ResManifest? {
        OrangeLog.dMask(TAG, "mergeNew. $configList, $oldManifest")
        if (configList == null) {
            return oldManifest
        }
        oldManifest ?: return createManifestFromConfigList(
            configList, scheme, resParentDir
        )
        var baseDir = resParentDir
        if (baseDir.isNotEmpty()) {
            baseDir = baseDir + File.separator
        }
        for (item in configList) {
            val find = oldManifest.configurationList.find {
                it.id == item.id
            }
            // An id not in the manifest is appended as a new entry with only current set.
            if (find == null) {
                val path = baseDir + item.fileName
                val configuration = Configurations().apply {
                    id = item.id
                    current = transformNewConfig(item, scheme, path)
                }
                oldManifest.configurationList.add(configuration)
            } else {
                val oldCur = find.current

                val oldVersion = oldCur?.version
                // Only a strictly newer version replaces the stored one. Example: stored current
                // v3 with item v3 is skipped, while item v5 becomes current and v3 moves to
                // previous, discarding the older previous.
                if (oldVersion != null && oldVersion >= item.version) {
                    continue
                }
                val path = baseDir + item.fileName
                val newCur = transformNewConfig(item, scheme, path)
                find.current = newCur
                // The displaced version gets the same timestamp as its replacement.
                oldCur?.updateTime = newCur.updateTime
                find.previous = oldCur
            }
        }
        return oldManifest
    }

    @JvmOverloads
    @Synchronized
    fun initConfig(
        version: Int, resParentDir: String,
        configName: String?, configInput: InputStream?,
        outDir: String, scheme: String = "assets"
    ) {
        if (initFlagMap[scheme] == true) {
            OrangeLog.w(TAG, "initConfig for scheme $scheme has done.")
        } else {
            // The stored manifest is read only once, on the first initConfig of any scheme.
            if (mergeManifest == null) {
                mergeManifest = kv.parse()
            }
            var presets = presetsMap[scheme]
            if (presets == null) {
                presets = kv.getPresets(scheme)
                presetsMap[scheme] = presets
            }
            // Example: stored presets version 2 with version 2 skips the merge, while version 3
            // rebuilds presets and merges.
            if (presets != null && presets.version >= version) {
                OrangeLog.i(TAG, "initConfig merge skip by $version <= ${presets.version}")
            } else {
                val newPresets = initPresets(
                    version, resParentDir, configName, configInput, scheme
                )
                val newConfigList = newPresets.configList
                // A stored manifest is merged only if it was built for the same outDir; otherwise
                // the new list starts a fresh manifest.
                val manifest = mergeNew(
                    newConfigList,
                    mergeManifest?.takeIf {
                        it.rootDir == outDir
                    }, scheme, resParentDir
                )
                // rootDir must be set before correctManifest, because checkInstalled builds
                // install paths from it.
                manifest?.rootDir = outDir
                mergeManifest = manifest
                if (manifest != null) {
                    correctManifest(manifest)
                }
                OrangeLog.i(TAG, "initConfig merge and correct done.")
                // The manifest is persisted after every merge, with entries removed by
                // correctManifest already gone.
                kv.updateManifest(mergeManifest)
            }
        }
        isInit.set(true)
        OrangeLog.dMask(TAG, "initConfig done. $mergeManifest")
    }

    /**
     * The type check looks at text after the first "/" and from its first ".". Example:
     * "res/font.zip" gives ".zip"; a name without a dot skips the type check.
     */
    private fun checkResValid(
        info: ResConfig,
        scheme: String, sourcePath: String
    ): Boolean {
        var name = sourcePath.substring(
            if (sourcePath.indexOf("/") != -1) {
                sourcePath.indexOf("/") + 1
            } else {
                0
            }
        )
        val index = name.indexOf(".")
        if (index != -1) {
            name = name.substring(index)
            if (!ResType.match(name, info.type)) {
                OrangeLog.eMask(TAG, "checkResValid false. $info $sourcePath")
                return false
            }
        }
        // For assets, the check is whether the file can be opened; use closes the stream again.
        if (scheme == "assets") {
            try {
                context.assets.open(sourcePath).use {
                    return true
                }
            } catch (e: Exception) {
                return false
            }
        }
        // Other schemes treat sourcePath as a file path that must name an existing regular file.
        return try {
            val file = File(sourcePath)
            file.exists() && file.isFile
        } catch (e: Exception) {
            false
        }
    }

    /**
     * False when no manifest is loaded or the install directory under rootDir does not exist.
     */
    private fun checkInstalled(c: InstallConfiguration): Boolean {
        val path = getResDir(c.id, c.version, c.subInstallDir)
        path ?: return false
        try {
            val file = File(path)
            if (file.exists()) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Entries not yet installed or copied are valid only while their source still exists.
     */
    private fun checkValid(c: InstallConfiguration): Boolean {
        // has installed, just check the dir
        if (c.state == InstallState.INSTALLED || c.state == InstallState.COPIED) {
            return checkInstalled(c)
        }
        val sourcePath = c.sourcePath ?: return false
        return checkResValid(transformToResConfig(c), c.sourceScheme, sourcePath)
    }

    /**
     * Fails with code 20 before init or when the resource fails checkResValid. An unknown id is
     * appended to the manifest before the version checks run.
     */
    @Synchronized
    fun registerNewConfig(
        info: ResConfig,
        downgrade: Boolean,
        scheme: String, resPath: String
    ): OError {
        val mRootDir = mergeManifest
        if (!isInit.get() || mRootDir == null) {
            OrangeLog.e(TAG, "registerNewConfig $info failed for not init!")
            return OError(20, "Orange not init")
        }
        if (!checkResValid(info, scheme, resPath)) {
            return OError(
                20,
                "$info with $resPath is invalid"
            )
        }
        val find = mRootDir.configurationList.find {
            it.id == info.id
        }
        OrangeLog.d(TAG, "registerNewConfig find existed: $find")

        val configuration = find ?: Configurations().apply {
            id = info.id
            mRootDir.configurationList.add(this)
        }
        // An existing entry is corrected first, so the version compared below is a valid one.
        find?.also {
            correctConfiguration(it)
        }
        val curVersion = configuration.current?.version
        if (curVersion != null && curVersion >= info.version) {
            // Because curVersion >= info.version holds here, the first test means equal versions.
            if (curVersion <= info.version // equal
                || !downgrade // downgrade
            ) {
                val cur = configuration.current
                // A current entry whose state id is below UNINSTALLED's blocks the change.
                // Example: v5 installed, new v3, downgrade false gives an error, and equal
                // versions return success unchanged. With downgrade true, or a state at or past
                // UNINSTALLED, the code falls through and replaces it.
                if (cur!!.state.id < InstallState.UNINSTALLED.id) {
                    if (curVersion > info.version) { // downgrade but not allow
                        return OError(
                            20,
                            "cur: $curVersion > new: ${info.version} but not downgrade"
                        )
                    }
                    return OError()
                }
            }
        }
        // Replacing pushes the old current to previous, discarding the older previous, and
        // persists only this entry.
        val pre = configuration.current
        val cur = transformNewConfig(info, scheme, resPath)
        configuration.current = cur
        pre?.updateTime = cur.updateTime
        configuration.previous = pre
        kv.updateOrAddConfigurations(configuration)
        return OError()
    }

    @Synchronized
    fun getCurInstallConfiguration(id: String): InstallConfiguration? {
        val configuration = mergeManifest?.configurationList?.find {
            it.id == id
        }
        return configuration?.current
    }

    /**
     * Only current versions in the REGISTERED state are listed; previous versions are ignored.
     * Null when no manifest is loaded.
     */
    @Synchronized
    fun getRegisteredList(): List<InstallConfiguration>? {
        return mergeManifest?.configurationList?.filter {
            it.current?.state == InstallState.REGISTERED
        }?.mapNotNull {
            it.current
        }
    }

    /**
     * Builds one ResConfig per entry that has a current version; empty when no manifest is loaded.
     */
    @Synchronized
    fun getConfigList(): ArrayList<ResConfig> {
        val configList = ArrayList<ResConfig>()
        mergeManifest?.configurationList?.forEach {
            val configuration = it.current
            if (configuration != null) {
                val config = ResConfig(
                    configuration.id, configuration.version,
                    configuration.name, configuration.sourceSize,
                    configuration.sourceHash, configuration.type, configuration.subInstallDir
                )
                configList.add(config)
            }
        }
        return configList
    }

    /**
     * Returns the same list object the manifest holds.
     */
    @Synchronized
    fun getAllConfigurations(): ArrayList<Configurations>? {
        return mergeManifest?.configurationList
    }

    @Synchronized
    fun getConfigurations(id: String): Configurations? {
        return mergeManifest?.configurationList?.find { it.id == id }
    }

    /**
     * True for any id in the manifest, whatever its state.
     */
    @Synchronized
    fun canAccess(id: String): Boolean {
        val mConfigurations = mergeManifest ?: return false
        return mConfigurations.configurationList.any {
            it.id == id
        }
    }

    /**
     * Uses the preset lists built or loaded by initConfig; true if either scheme lists the id.
     */
    @Synchronized
    fun canRestore(id: String): Boolean {
        val assetList = presetsMap["assets"]?.configList
        val canAsset = assetList?.find {
            it.id == id
        } != null
        val fileList = presetsMap["file"]?.configList
        val canFile = fileList?.find {
            it.id == id
        } != null
        return canAsset || canFile
    }

    /**
     * Marks the current version COPIED and persists it only if the state, path, size or hash
     * actually changed.
     */
    @Synchronized
    fun copied(id: String, path: String, size: Long, hash: String?) {
        val newState = InstallState.COPIED
        mergeManifest?.configurationList?.find {
            it.id == id
        }?.also { config ->
            val cur = config.current ?: return
            // An empty or null hash never counts as a change, and leaves the stored one in place.
            if ((cur.state != newState
                        || cur.copiedPath != path)
                || cur.sourceSize != size
                || (cur.sourceHash != hash && !hash.isNullOrEmpty())
            ) {
                cur.state = newState
                cur.sourceSize = size
                if (!hash.isNullOrEmpty()) {
                    cur.sourceHash = hash
                }
                cur.copiedPath = path
                cur.updateTime = Utils.currentFormatTime()
                kv.updateOrAddConfigurations(config)
            }
            // Applies the same cleanup rule as checkAndUpdateCurState to the COPIED state.
            if ((newState.id <= InstallState.UNKNOWN.id || newState.id == InstallState.UNINSTALLED.id)
                && !correctConfiguration(config)
            ) {
                mergeManifest?.configurationList?.remove(config)
                kv.deleteConfigurations(config.id)
                return
            }
        }
    }

    /**
     * Marks whichever of current or previous has this version as UNINSTALLED. Example: current v4,
     * previous v3 with version 3 marks previous, and version 2 does nothing.
     */
    @Synchronized
    fun uninstall(id: String, version: Int) {
        val config = mergeManifest?.configurationList?.find {
            it.id == id
        } ?: return
        val newState = InstallState.UNINSTALLED
        if (config.current?.version == version) {
            val cur = config.current ?: return
            cur.state = newState
            // Revalidation may roll current back to previous; if nothing and no preset remains,
            // the entry leaves both the manifest and kv.
            if (!correctConfiguration(config)) {
                mergeManifest?.configurationList?.remove(config)
                kv.deleteConfigurations(config.id)
                return
            }
        } else {
            val pre = config.previous ?: return
            if (pre.version == version) {
                pre.state = newState
                if (!correctConfiguration(config)) {
                    mergeManifest?.configurationList?.remove(config)
                    kv.deleteConfigurations(config.id)
                    return
                }
            } else {
                return
            }
        }
        kv.updateOrAddConfigurations(config)
    }

    /**
     * State and time are written, and the entry persisted, only when the state really changes.
     */
    @Synchronized
    fun checkAndUpdateCurState(id: String, state: InstallState) {
        val old = mergeManifest?.configurationList?.find {
            it.id == id
        }
        OrangeLog.dMask(TAG, "checkAndUpdateCurState old: $old, newState: $state")
        val cur = old?.run {
            current
        } ?: return
        if (cur.state != state) {
            cur.state = state
            cur.updateTime = Utils.currentFormatTime()
            kv.updateOrAddConfigurations(old)
        }
        // only unknown or uninstalled states need a cleanup check
        if (!(state.id <= InstallState.UNKNOWN.id || state.id == InstallState.UNINSTALLED.id)) {
            return
        }
        // Removes the entry from the manifest and kv when correctConfiguration finds nothing left
        // and no preset to fall back on.
        if (!correctConfiguration(old)) {
            mergeManifest?.configurationList?.remove(old)
            kv.deleteConfigurations(old.id)
        }
    }

    /**
     * Only the INSTALLED state counts; a COPIED or REGISTERED version with the same number returns
     * false.
     */
    @Synchronized
    fun isInstalled(id: String, version: Int): Boolean {
        val configurations = getConfigurations(id)
        if (configurations?.current?.state == InstallState.INSTALLED
            && configurations?.current?.version == version
        ) {
            return true
        }
        if (configurations?.previous?.state == InstallState.INSTALLED
            && configurations?.previous?.version == version
        ) {
            return true
        }
        return false
    }

    /**
     * UNKNOWN when the id is absent or has no current version.
     */
    @Synchronized
    fun checkCurInstallState(id: String): InstallState {
        return mergeManifest?.configurationList?.firstOrNull {
            it.id == id
        }?.current?.state
            ?: InstallState.UNKNOWN
    }

    /**
     * Refreshes only the current version's timestamp and persists the entry; does nothing for an
     * unknown id.
     */
    @Synchronized
    fun updateTime(id: String) {
        val old = mergeManifest?.configurationList?.find {
            it.id == id
        }
        val configuration = old?.current ?: return
        configuration.updateTime = Utils.currentFormatTime()
        kv.updateOrAddConfigurations(old)
    }
}
