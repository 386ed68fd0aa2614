/*
 * Keeps a repository of resource install records in step with the files on disk and tracks each
 * record's install state. Startup goes through initConfiguration. On the main process it may drop
 * records whose copied link target is gone, import a JSON config list filtered against the
 * resource folder, and import manifest entries newer than the local ones. Later calls register new
 * configs, record copy and state changes, and look records up, falling back to a content provider
 * outside the main process. Methods that read and then write a record share the instance lock, and
 * an in-memory set marks ids whose files were flagged invalid.
 */
package com.oplus.orange

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Process
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.FileUtil2
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.InstallState
import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.orange.config.KVTool
import com.oplus.orange.config.UninstallConfig
import com.oplus.orange.database.ConfigurationRepository
import com.oplus.orange.interfaceorangeinstall.IOrangeUninstallOperator
import com.oplus.orange.interfaceorangeres.IOrangeResConfigQuery
import com.oplus.orange.interfaceorangeres.IOrangeResConfigWriter
import com.oplus.orange.interfaceorangeres.IOrangeResInitializer
import com.oplus.orange.interfaceorangeres.IOrangeResInvalidConfigManager
import com.oplus.orange.interfaceorangeres.IOrangeResPathProvider
import com.oplus.orange.interfaceorangeres.IOrangeResStateManager
import com.oplus.orange.utils.FileUtil
import com.oplus.orange.utils.Utils
import com.oplus.orange.utils.toInstallConfigEntity
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Serves the query, state, path, writer, invalid-config and initializer roles over one shared
 * repository; the repository, uninstall operator and key-value tool come from Koin injection and
 * are resolved lazily on first use.
 */
class OrangeResManagerImpl(val context: Context) :
    IOrangeResConfigQuery,
    IOrangeResStateManager,
    IOrangeResPathProvider,
    IOrangeResConfigWriter,
    IOrangeResInvalidConfigManager,
    IOrangeResInitializer,
    KoinComponent {
    companion object {
        private const val TAG = "OrangeResManagerImpl"
    }

    private val configRepository: ConfigurationRepository by inject()

    private val uninstallOperator: IOrangeUninstallOperator by inject()

    private val kv: KVTool by inject()

    /**
     * Holds the ids flagged through addInvalidConfig. A copy-on-write set lets checkFileStateValid
     * read it from any thread without the instance lock. It lives only in memory, so each instance
     * starts with it empty.
     */
    private val invalidConfigList = CopyOnWriteArraySet<String>()

    /**
     * Empty until initConfiguration stores the caller's folder; only this class can change it.
     */
    override var orangeResDirPath: String = ""
        private set

    /**
     * An installed record counts as present when its versioned resource directory from getResDir
     * exists; any error while checking reads as not installed.
     */
    private fun checkInstalled(c: InstallConfiguration): Boolean {
        val resDir = getResDir(c.id, c.version, c.subInstallDir)
        return try {
            val file = File(resDir)
            file.exists()
        } catch (ex: Throwable) {
            false
        }
    }

    /**
     * The suffix keeps its dot, so "/a/b/model.bin" gives ".bin". A name without a dot skips the
     * suffix check and only needs to be an existing file.
     */
    private fun checkResValid(config: ResConfig, path: String): Boolean {
        var suffix: String? = null
        val sourcePath = path

        // Only the part after the last "/" is searched for a dot, so "/a.b/model" has no suffix
        // and skips the type check.
        val index = sourcePath.lastIndexOf("/")
        val filename: String = if (index != -1) {
            sourcePath.substring(index + 1)
        } else {
            sourcePath
        }
        val point = filename.lastIndexOf(".")
        if (point != -1) {
            suffix = filename.substring(point)
        }
        suffix?.let {
            if (!config.type.acceptsSuffix(it)) {
                LogUtil.errorSanitized(TAG, "checkResValid false. $config $path")
                return false
            }
        }
        // An existing directory fails here; the path must name a regular file.
        return try {
            File(sourcePath).run {
                exists() && isFile
            }
        } catch (ex: Throwable) {
            false
        }
    }

    /**
     * Installed or copied records are judged by their resource directory. Any other state needs a
     * source path that passes checkResValid, and a null source path makes the record invalid.
     */
    private fun checkValid(c: InstallConfiguration): Boolean {
        if (c.state == InstallState.INSTALLED || c.state == InstallState.COPIED) {
            // return if local file exists
            return checkInstalled(c)
        }
        val resPath = c.sourcePath ?: return false
        return checkResValid(c.toResConfig(), resPath)
    }

    /**
     * Uninstalls configurations whose copied file no longer exists.
     */
    private fun clearAllInvalidConfigs() {
        configRepository.getInstallConfigurationList().forEach { installConfiguration ->
            installConfiguration.copiedPath?.let {
                val file = File(it)
                // Files.exists follows links, so a link whose target was deleted is reported
                // missing. Uninstall happens only when FileUtil2 reports the path as a link and
                // the target is missing; plain files that are missing are left alone.
                val isExist = Files.exists(Paths.get(file.absolutePath))
                if (FileUtil2.isSymbolicLink(file) && !isExist) {
                    LogUtil.infoSanitized(TAG, "checkAllConfigValid uninstall invalid config: $installConfiguration")
                    // Uninstalls by id and version through the injected operator, without handling
                    // dependents.
                    uninstallOperator.uninstallWithoutDepends(
                        UninstallConfig(
                            installConfiguration.id,
                            installConfiguration.version
                        )
                    )
                }
            }
        }
    }

    /**
     * Edits the passed list in place and returns it. Entries with no matching file under path are
     * removed, and the rest get the real file name. A null list gives null.
     */
    private fun filterAndCorrectConfig(config: ArrayList<ResConfig>?, path: String): ArrayList<ResConfig>? {
        if (config == null) {
            return null
        }

        val fileNames = FileUtil.getChildrenFromFile(path)
        LogUtil.debugSanitized(TAG, "filterAndCorrectConfig fileNames $fileNames")
        val iterator = config.iterator()
        while (iterator.hasNext()) {
            val currConfig = iterator.next()

            // A name matches when it equals the config name and has an accepted suffix or no dot,
            // or when its part before the last dot equals the config name and its suffix is
            // accepted. Example: config "model" with folder files "model.bin" and "notes.txt"
            // picks "model.bin" if the type accepts ".bin". If only "model.txt" exists and ".txt"
            // is not accepted, the entry is dropped.
            val filename = fileNames.firstOrNull { fileName ->
                val index = fileName.lastIndexOf(".")
                if (fileName == currConfig.fileName) {
                    index == -1 || currConfig.type.acceptsSuffix(fileName.substring(index))
                } else {
                    (index != -1 && fileName.substring(0, index) == currConfig.fileName && currConfig.type.acceptsSuffix(fileName.substring(index)))
                }
            }

            if (filename == null) {
                iterator.remove()
            } else {
                // Correct fileName according to the actual folder contents
                currConfig.fileName = filename
            }
        }
        return config
    }

    /**
     * Turns the filtered configs into install records that point at path/fileName. A config is
     * kept only when no local record has its id, the local version is lower, or the local record
     * is neither copied nor installed. Example: a local version 3 INSTALLED record skips incoming
     * 3 but keeps incoming 4, while a local version 5 in another state is replaced even by
     * incoming 2. Null input gives null.
     */
    private fun mergeAndFilterConfigs(configs: List<ResConfig>?, path: String): List<InstallConfiguration>? {
        configs ?: return null
        val configList = arrayListOf<InstallConfiguration>()
        val repositoryConfigList = configRepository.getInstallConfigurationList()
        val localInstallListMap: Map<String, InstallConfiguration> =
            repositoryConfigList.associateBy { installConfiguration ->
                installConfiguration.id
            }
        for (config in configs) {
            val old = localInstallListMap[config.id]
            if (old == null || old.version < config.version ||
                (old.state != InstallState.COPIED && old.state != InstallState.INSTALLED)
            ) {
                configList.add(config.toInstallConfigEntity("$path${File.separator}${config.fileName}"))
            }
        }
        return configList
    }

    /**
     * Writes only when the state really changes, stamping updateTime. For states at or below
     * UNKNOWN by id, or UNINSTALLED, the record then goes through checkValid and is deleted when
     * it fails, so a record whose files are gone does not stay stored. Unknown ids are ignored.
     */
    override fun checkAndUpdateCurState(id: String, state: InstallState) {
        synchronized(this) {
            val old = getCurInstallConfiguration(id)
            LogUtil.debugSanitized(TAG, "checkAndUpdateCurState old: $old, newState: $state")
            old ?: return
            if (old.state != state) {
                old.state = state
                old.updateTime = Utils.currentFormatTime()
                configRepository.updateConfigurationList(listOf(old))
            }

            if (state.id <= InstallState.UNKNOWN.id || state.id == InstallState.UNINSTALLED.id) {
                if (!checkValid(old)) {
                    configRepository.deleteConfiguration(old)
                }
            }
        }
    }

    /**
     * A missing record reads as UNKNOWN.
     */
    override fun checkCurInstallState(id: String): InstallState {
        val config = getCurInstallConfiguration(id)
        return config?.state ?: InstallState.UNKNOWN
    }

    /**
     * True unless the id was flagged by addInvalidConfig and not removed since.
     */
    override fun checkFileStateValid(id: String): Boolean {
        return !invalidConfigList.contains(id)
    }

    /**
     * Marks the record COPIED and stores path, size and hash, writing only when one of them
     * differs. A null or empty hash never replaces the stored hash and never forces a write by
     * itself. For example, the same state, path and size with a null hash leave the record
     * untouched. Unknown ids are ignored.
     */
    override fun copied(id: String, path: String, size: Long, hash: String?) {
        synchronized(this) {
            val state = InstallState.COPIED
            val old = getCurInstallConfiguration(id) ?: return
            if (old.state != state || old.copiedPath != path || old.sourceSize != size ||
                (old.sourceHash != hash && !hash.isNullOrEmpty())
            ) {
                old.state = state
                old.sourceSize = size
                hash?.takeIf { it.isNotEmpty() }?.let { old.sourceHash = it }
                old.copiedPath = path
                old.updateTime = Utils.currentFormatTime()
                configRepository.updateConfigurationList(listOf(old))
            }

            if (state.id <= InstallState.UNKNOWN.id || state.id == InstallState.UNINSTALLED.id) {
                if (!checkValid(old)) {
                    configRepository.deleteConfiguration(old)
                }
            }
        }
    }

    /**
     * Builds a fresh list from every stored record, so adding or removing items does not change
     * the repository.
     */
    override fun getConfigList(): ArrayList<ResConfig> {
        val completeConfigList = arrayListOf<ResConfig>()
        completeConfigList.addAll(
            configRepository.getInstallConfigurationList().map { configEntity -> configEntity.toResConfig() }
        )
        return completeConfigList
    }

    override fun getCurInstallConfiguration(id: String): InstallConfiguration? {
        return configRepository.getInstallConfiguration(id)
    }

    /**
     * Example: with files directory F, id "a" and version 2, an empty subDir gives F/a/2 and
     * subDir "x" gives F/x/a/2.
     */
    override fun getResDir(id: String, version: Int, subDir: String): String {
        val rootDir = getRootDir()
        return if (subDir.isEmpty()) {
            "$rootDir${File.separator}$id${File.separator}$version"
        } else {
            "$rootDir${File.separator}$subDir${File.separator}$id${File.separator}$version"
        }
    }

    /**
     * Same layout as getResDir without the version level, so it is the parent of each version
     * directory of an id.
     */
    override fun getResParentDir(id: String, subDir: String): String {
        val rootDir = getRootDir()
        return if (subDir.isEmpty()) {
            "$rootDir${File.separator}$id"
        } else {
            "$rootDir${File.separator}$subDir${File.separator}$id"
        }
    }

    /**
     * Every resource path is rooted in the app's private files directory.
     */
    override fun getRootDir(): String {
        return context.filesDir.absolutePath
    }

    override fun initConfiguration(
        orangeResDirPath: String,
        orangeResConfigListPath: String?,
        forceOverwrite: Boolean,
        initLatch: CountDownLatch
    ) {
        // Stored on every process, while the imports below run only in the main process.
        this.orangeResDirPath = orangeResDirPath
        configRepository.initConfigFlow()
        if (ProcessUtil.isMainProcess()) {
            // The storage import runs when CommonUnitStore reports a protocol change or when
            // forced. The manifest import needs a protocol change and is not triggered by
            // forceOverwrite alone. Dangling-link cleanup runs before the storage import, so the
            // merge compares against records that are already pruned.
            val versionChangeResult: Boolean = CommonUnitStore.isAppProtocolChanged()
            if (versionChangeResult || forceOverwrite) {
                clearAllInvalidConfigs()
                updateConfigFromStorage(orangeResDirPath, orangeResConfigListPath)
            }
            if (versionChangeResult) {
                updateConfigFromManifest()
            }
        }
        // Counted down after the steps above finish, so threads waiting on the latch see the
        // imported records. On other processes it is released right after the flow init.
        initLatch.countDown()
    }

    /**
     * Returns OError with code 20 on a failed check and a default OError on success;
     * forceOverwrite skips the file check. A missing record counts as version 0. Example: stored 5
     * with new 3 fails unless downgrade is set, in which case version 3 is written. Stored 3 with
     * new 5 writes. Equal versions succeed without any write.
     */
    override fun registerNewConfig(info: ResConfig, downgrade: Boolean, resPath: String, forceOverwrite: Boolean): OError {
        synchronized(this) {
            LogUtil.debugSanitized(TAG, "registerNewConfig config: $info")
            if (!forceOverwrite && !checkResValid(info, resPath)) {
                return OError(20, "$info with ${LogUtil.sanitize(resPath)} is invalid")
            }
            val oldConfig = configRepository.getInstallConfiguration(info.id)
            val oldVersion = oldConfig?.version ?: 0
            if (oldVersion > info.version && !(oldVersion > info.version && downgrade)) {
                return OError(20, "cur: $oldVersion > new: ${info.version} but not downgrade")
            }

            if (oldVersion < info.version || (oldVersion > info.version && downgrade)) {
                val newConfigList = mutableListOf<InstallConfiguration>(info.toInstallConfigEntity(resPath))
                configRepository.updateConfigurationList(newConfigList)
            }
            return OError()
        }
    }

    override fun removeInvalidConfig(configId: String) {
        invalidConfigList.remove(configId)
    }

    override fun addInvalidConfig(configId: String) {
        invalidConfigList.add(configId)
    }

    /**
     * Returns the record and whether it was fetched from the provider. If the record is missing
     * locally in the process named after the package, it returns null and false without asking the
     * provider. Other processes call the config provider, store any record it sends, and then read
     * it back from the repository.
     */
    override fun tryGetCurInstallConfiguration(id: String): Pair<InstallConfiguration?, Boolean> {
        synchronized(this) {
            var fetch = false
            var installConfiguration: InstallConfiguration? = getCurInstallConfiguration(id)
            if (installConfiguration == null) {
                if (Process.myProcessName() == context.packageName) {
                    LogUtil.error(TAG, "tryGetCurInstallConfiguration null main process")
                    return null to false
                }
                try {
                    // Ends up null only when no provider client was acquired, since use returns
                    // Unit once its block runs; that case is logged as a warning.
                    var error: Unit? = null
                    context.contentResolver.acquireUnstableContentProviderClient(Uri.parse("content://com.oplus.orange.authority.config"))?.use { client ->
                        val arg = Bundle().apply {
                            putString("ai::value::unit_config_id", id)
                        }
                        client.call("ai::value::get_unit_config", "", arg)?.run {
                            // The bundle's class loader is set to the one that loaded
                            // InstallConfiguration, so the parcelable can be unmarshalled.
                            classLoader = InstallConfiguration::class.java.classLoader
                            val config = getParcelable("ai::value::unit_config", InstallConfiguration::class.java)
                            config?.let {
                                configRepository.addInstallConfiguration(it)
                                LogUtil.debugSanitized(TAG, "tryGetCurInstallConfiguration from provider error:${Unit} config:$config.")
                                fetch = true
                            }
                        }
                        installConfiguration = getCurInstallConfiguration(id)
                    }.also { error = it }
                    if (error == null) {
                        LogUtil.warn(TAG, "tryGetCurInstallConfiguration get client error.")
                    }
                } catch (e: Throwable) {
                    LogUtil.error(TAG, "tryGetCurInstallConfiguration error:${e.message}.")
                }
            }
            LogUtil.debugSanitized(TAG, "tryGetCurInstallConfiguration id:$id fetch:$fetch installConfiguration:$installConfiguration.")
            return installConfiguration to fetch
        }
    }

    /**
     * Acts only when the stored version equals version. After the switch to UNINSTALLED,
     * checkValid looks at the source path. The record is kept with the new state while its source
     * file is still valid, and deleted otherwise.
     */
    override fun uninstall(id: String, version: Int) {
        getCurInstallConfiguration(id)?.takeIf { it.version == version }?.apply {
            this.state = InstallState.UNINSTALLED
            if (!checkValid(this)) {
                configRepository.deleteConfiguration(this)
            } else {
                configRepository.updateConfigurationList(listOf(this))
            }
        }
    }

    /**
     * Null is ignored.
     */
    override fun updateConfigurationList(config: InstallConfiguration?) {
        config ?: return
        configRepository.updateConfigurationList(listOf(config))
    }

    /**
     * Reads the manifest through KVTool and writes only the entries newer than the local record,
     * with absent local records counting as version 0. Entries whose getInstallConfiguration gives
     * null are dropped. The manifest is deleted after the write even when nothing was newer, so it
     * is imported once. If parse gives null, nothing happens and the manifest is kept.
     */
    private fun updateConfigFromManifest() {
        val manifest = kv.parse() ?: return
        val installConfigurationList = configRepository.getInstallConfigurationList()
        val list = arrayListOf<InstallConfiguration>()
        val configurationList: MutableList<InstallConfiguration> = manifest.configurationList.mapNotNull { unit ->
            unit.getInstallConfiguration()
        }.toMutableList()
        for (i in configurationList){
            val installConfiguration = installConfigurationList.firstOrNull { it.id == i.id }
            val localVersion = installConfiguration?.version ?: 0
            if (localVersion < i.version) {
                list.add(i)
            }
        }
        LogUtil.debug(TAG, "updateConfigFromManifest size: ${list.size}")
        configRepository.updateConfigurationList(list)
        kv.deleteManifest()
    }

    /**
     * Does nothing without a list path. The JSON list is parsed, trimmed to the files really
     * present in orangeResDirPath, merged against local records and then written. Any error, such
     * as a missing file or bad JSON, is logged and swallowed.
     */
    private fun updateConfigFromStorage(orangeResDirPath: String, orangeResConfigListPath: String? = null) {
        try {
            if (orangeResConfigListPath != null) {
                FileInputStream(orangeResConfigListPath).use { inputStream ->
                    val configListType = object : TypeToken<ArrayList<ResConfig>>() {}.type
                    val list = mergeAndFilterConfigs(
                        filterAndCorrectConfig(Utils.parseJsonWithInput(inputStream, configListType) as ArrayList<ResConfig>?, orangeResDirPath),
                        orangeResDirPath
                    )
                    LogUtil.debug(TAG, "mergedConfigs size: ${list?.size}")
                    configRepository.updateConfigurationList(list)
                }
            }
        } catch (e: Throwable) {
            LogUtil.error(TAG, "initFromStorage error by Exception. $e")
        }
    }
}
