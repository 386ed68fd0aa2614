/*
 * Wraps the Orange resource manager to install, launch and verify units: APK plugins, detectors
 * and engine zips. It also keeps an in-memory cache of the entities Orange reports. Construction
 * runs initOrange, which attaches a listener and an interceptor to Orange. The listener adds or
 * replaces cache entries on install and launch and drops them on uninstall, destroy or error,
 * forwarding uninstall and destroy to the optional dispatcher. The interceptor checks unzipped
 * directories against a hash file and asks the dispatcher before uninstall, remove or recycle.
 * Lookups read the cache first and fall back to synchronous Orange calls, and every cache access
 * locks on caches itself.
 */
package com.oplus.rensalia.urt.core

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.aiunit.configuration.DetectorManifest
import com.oplus.rensalia.router.LocalRoute
import com.oplus.orange.core.Orange
import com.oplus.orange.core.base.OError
import com.oplus.orange.core.base.OrangeInterceptor
import com.oplus.orange.core.base.OrangeListener
import com.oplus.orange.core.base.Settings
import com.oplus.orange.core.config.ResConfig
import com.oplus.orange.core.config.ResType
import com.oplus.orange.core.entity.OEntity
import com.oplus.orange.core.entity.OFile
import com.oplus.orange.core.utils.FileUtil
import java.io.File
import java.io.FileReader
import org.json.JSONObject

class UnitInstaller(
    private val context: Context,
    private var dispatcher: IDispatcher? = null
) {

    companion object {
        private const val TAG = "UnitInstaller"
        private const val ORANGE_CONFIG_NAME = "Orange.json"
        private const val DETECTOR_MANIFEST_FILE = "manifest.json"
        private const val ENGINE_HASH_FILE = "hash.json"
        /**
         * Evaluates to 300000 (1000 × 60 × 5) and is passed to Settings as autoRecycleTime.
         */
        private const val AUTO_RECYCLE_TIME = 1000 * 60 * 5L
        private const val SUCCESS_FILE_NAME = "ai_install_success"
    }

    /**
     * Updates match entries on id and version, but lookups take the first entry with a given id
     * whatever its version. Guarded by synchronizing on the list itself, because listener
     * callbacks and public methods both touch it.
     */
    private val caches = ArrayList<OEntity>()

    private val orangeInterceptor = object : OrangeInterceptor() {

        override fun verifyUnzip(unzipDir: File, config: ResConfig): Boolean {
            return verify(unzipDir)
        }

        override fun canUninstall(id: String, version: Int): Boolean {
            // The id is parsed with toInt, so a non-numeric id throws here. With no dispatcher
            // set, the answer is true, so uninstall is allowed.
            return dispatcher?.checkUninstallAvailable(id.toInt(), version) ?: true
        }

        override fun canRemove(id: String, version: Int): Boolean {
            return dispatcher?.checkRemoveAvailable(id.toInt(), version) ?: true
        }

        override fun canRecycle(id: String, version: Int): Boolean {
            return dispatcher?.checkDestroyAvailable(id.toInt(), version) ?: true
        }
    }

    private val orangeListener = object : OrangeListener {

        override fun onInstalled(entity: OEntity) {
            LogUtil.d(TAG, "onInstalled $entity")
            // Runs on both install and launch, so a launched entity also gets its flag file and
            // cache entry even if the install callback was missed.
            createFlagWhenSuccessInstall(entity)
            updateOrAddCache(entity)
        }

        override fun onLaunched(entity: OEntity) {
            LogUtil.d(TAG, "onLaunched $entity")
            createFlagWhenSuccessInstall(entity)
            updateOrAddCache(entity)
        }

        override fun onUninstalled(id: String, version: Int) {
            LogUtil.d(TAG, "onUninstalled [$id, $version]")
            synchronized(caches) {
                // Removes only the entry with this exact id and version, so cached entries for
                // other versions of the same id remain.
                caches.removeIf {
                    it.matches(id, version)
                }
            }
            dispatcher?.onUninstallOrDestroy(id.toInt(), version)
        }

        override fun onDestroyed(id: String, version: Int) {
            LogUtil.d(TAG, "onDestroyed [$id, $version]")
            synchronized(caches) {
                caches.removeIf {
                    it.matches(id, version)
                }
            }
            dispatcher?.onUninstallOrDestroy(id.toInt(), version)
        }

        override fun onError(id: String, error: OError) {
            LogUtil.d(TAG, "onError [$id] $error")
            synchronized(caches) {
                // Unlike uninstall and destroy, an error drops every cached version of the id, and
                // the dispatcher is not notified.
                caches.removeIf {
                    it.config.id == id
                }
            }
        }

    }

    /**
     * Setup runs at construction so the listener and interceptor are in place before any install
     * or launch call on this instance.
     */
    init {
        initOrange()
    }

    /**
     * Build the Orange settings and init Orange from the assets config file.
     */
    private fun initOrange() {
        LogUtil.d(TAG, "init")
        //Use MMKV to store config.
        val mmkvDir = context.filesDir.absolutePath + "/mmkv"
        val appLocalDir = context.filesDir.absolutePath
        val settings = Settings(mmkvDir, appLocalDir, autoRecycleEnable = true, autoRecycleTime = AUTO_RECYCLE_TIME)
        // Orange reads its configuration from the asset named Orange.json, and the dev flag
        // follows LogUtil's development mode.
        Orange.getInstance(context, settings).initFromAssets(
            appVersion = AppStatusOwner.getVersionCode(),
            appToken = "",
            nameIfCustom = ORANGE_CONFIG_NAME,
            isDev = LogUtil.isDevelopMode()
        )
        // These are assignments on Orange itself, so constructing another UnitInstaller replaces
        // the callbacks set here.
        Orange.listener = orangeListener
        Orange.interceptor = orangeInterceptor
    }

    /**
     * return local installed unit version
     */
    fun getInstalledVersion(id: Int): Int {
        return Orange.getLocalInstalledVersion(id.toString())
    }

    /**
     * Returns -1 both when Orange has no configuration for the unit and when its state id is not
     * positive. For example, state id 0 yields -1 even if a version is recorded.
     */
    fun getLegalLocalUnitVersion(unitId: String): Long {
        val configuration = Orange.getLastConfiguration(unitId) ?: return -1
        return if (configuration.state.id > 0) {
            configuration.version
        } else {
            -1
        }
    }

    //apk
    fun installApk(unitId: String, version: Int, sourceFile: File): Boolean {
        // The length comes from the source file at call time. The result is true whenever
        // installSync returns any non-null entity.
        val config = ResConfig(
            id = unitId,
            version = version,
            sourceName = sourceFile.name,
            length = sourceFile.length(),
            type = ResType.APK,
            subDir = "Plugin"
        )
        val entity = Orange.installSync(sourceFile.absolutePath, config)
        return entity != null
    }

    //插件
    fun installDetector(detectorId: Int): DetectorManifest? {
        val unitId = detectorId.toString()
        // A cached entity of any version with this id is reused, so no install happens while one
        // is cached.
        val cacheEntity = synchronized(caches) {
            caches.firstOrNull {
                it.config.id == unitId
            }
        }
        val entity = cacheEntity ?: Orange.installSync(unitId, true)
        if (entity == null) {
            LogUtil.e(TAG, "installDetector $unitId failed.")
            return null
        }
        // Each failing step returns null: no entity, not an OFile, a service that is not a File,
        // or a missing manifest.json.
        if (entity !is OFile) {
            LogUtil.e(TAG, "installDetector $unitId !is OFile.")
            return null
        }
        val detectorDir = entity.service as? File
        if (detectorDir == null) {
            LogUtil.e(TAG, "installDetector $unitId detectorDir = null.")
            return null
        }
        val manifestFile = File(detectorDir, DETECTOR_MANIFEST_FILE)
        if (!manifestFile.exists() || !manifestFile.isFile) {
            LogUtil.e(TAG, "installDetector $unitId manifestFile invalid.")
            return null
        }
        val type = object : TypeToken<DetectorManifest>() {}.type
        return ParseUtil.parseJsonFromFile(context, manifestFile, type)
    }

    fun installEngines(manifest: DetectorManifest): Boolean {
        // Required engines stop at the first failure and return false, leaving later engines
        // untried. Optional engines are attempted but their results are ignored. Null or empty
        // lists yield true.
        manifest.engines?.forEach {
            val success = installZip(it.toInt())
            if (!success) return false
        }
        manifest.optEngines?.forEach {
            installZip(it.toInt())
        }
        return true
    }

    /**
     * Public overload that installs a given zip file, unlike the private installZip(Int), which
     * installs by id alone.
     */
    fun installZip(unitId: String, version: Int, sourceFile: File, subDir: String): Boolean {
        val config = ResConfig(
            id = unitId,
            version = version,
            sourceName = sourceFile.name,
            length = sourceFile.length(),
            type = ResType.ZIP,
            subDir = subDir
        )
        val entity = Orange.installSync(sourceFile.absolutePath, config)
        return entity != null
    }

    fun isSimpleSupported(unitId: Int): Boolean {
        // Before Orange finishes initializing, every unit is reported as supported.
        return if (Orange.isInitialized) {
            Orange.isSupported(unitId.toString())
        } else {
            true
        }
    }

    fun launchPlugin(id: String): OEntity? {
        synchronized(caches) {
            val cachedPlugin = caches.firstOrNull {
                it.config.id == id
            }
            // state 1: the cached plugin is already launched
            if (cachedPlugin != null && cachedPlugin.state == 1) {
                return cachedPlugin
            }
        }
        return Orange.launchSync(id)
    }

    fun preInstall(routeList: List<LocalRoute>, force: Boolean) {
        LogUtil.d(TAG, "preInstall start force = $force")
        // Only routes flagged preInstall are considered, and unit types other than 0 and 1 are
        // skipped.
        val filteredList = routeList.filter {
            it.preInstall
        }
        filteredList.forEach {
            val cache = Orange.getLocalInstalledVersion(it.unitId.toString())
            if (it.unitType == 0) {
                LogUtil.d(TAG, "preInstall plugin ${it.unitId} ? ${it.unitVersion} > $cache")
                // Plugins install only when the route version is newer: version 3 against local 2
                // installs, while 2 against 2 does not, and force is ignored.
                if (it.unitVersion > cache) {
                    Orange.install(it.unitId.toString())
                }
            } else if (it.unitType == 1) {
                LogUtil.d(TAG, "preInstall detector ${it.unitId} ? ${it.unitVersion} > $cache")
                // Detectors and each of their engines also install when force is set, even if the
                // local version is equal or newer.
                if (it.unitVersion > cache || force) {
                    Orange.install(it.unitId.toString())
                }
                it.engines?.forEach { engine ->
                    val engCache = Orange.getLocalInstalledVersion(engine.id.toString())
                    LogUtil.d(TAG, "preInstall engine ${engine.id} ? ${engine.version} > $engCache")
                    if (engine.version > engCache || force) {
                        Orange.install(engine.id.toString())
                    }
                }
            }
        }
    }

    /**
     * The hash file is a JSON object mapping paths relative to unzipDir to SHA-256 strings. Listed
     * paths that are not files are skipped rather than failing.
     */
    private fun verify(unzipDir: File): Boolean {
        val hashFile = File(unzipDir, ENGINE_HASH_FILE)
        // When unzipDir does not exist, isDirectory is also false, so this returns false.
        if (!unzipDir.exists() && !unzipDir.isDirectory) {
            LogUtil.e(TAG, "file dir not exists, or not a directory!")
            return false
        }
        //no hash file, always true.
        if (!hashFile.exists() || !hashFile.isFile) {
            LogUtil.d(TAG, "no hash file,skip")
            return true
        }
        return try {
            val hashContent = FileReader(hashFile).use { it.readText() }
            val hashTable = JSONObject(hashContent)
            val iterator = hashTable.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val file = File(unzipDir, key)
                if (file.isFile) {
                    val targetHash = hashTable.getString(key)
                    val realHash = FileUtil.getSHA256(file, true)
                    // The expected hash is uppercased before comparing, so lowercase hex in the
                    // hash file still matches FileUtil.getSHA256's result. Any single mismatch
                    // fails the whole directory.
                    if (realHash != targetHash.uppercase()) {
                        LogUtil.e(TAG, "file hash not correct!")
                        return false
                    }
                }
            }
            LogUtil.dMask(TAG, "verify ${unzipDir.path} success")
            true
        } catch (e: Exception) {
            // Unreadable or malformed hash JSON lands here and fails verification.
            LogUtil.e(TAG, "checkFileHash", e)
            false
        }
    }

    private fun updateOrAddCache(entity: OEntity) {
        synchronized(caches) {
            // Replaces an entry with the same id and version, otherwise appends, so several
            // versions of one id can sit in the cache together.
            val targetIndex = caches.indexOfFirst {
                it.matches(entity)
            }
            if (targetIndex >= 0) {
                caches[targetIndex] = entity
            } else {
                caches += entity
            }
        }
    }

    fun createFlagWhenSuccessInstall(entity: OEntity) {
        // The flag file sits directly in the entity's rootDir. An existing flag is left as is, and
        // a creation failure is only logged.
        val flagFilePath = "${entity.rootDir}${File.separator}${SUCCESS_FILE_NAME}"
        val f = File(flagFilePath)
        if (f.exists() && f.isFile) {
            return
        }
        try {
            LogUtil.d(TAG, "createFlagWhenSuccessInstall")
            f.createNewFile()
        } catch (e: Exception) {
            LogUtil.e(TAG, "createFlagWhenSuccessInstall failed. ${e.message}")
        }
    }

    private fun installZip(id: Int): Boolean {
        val unitId = id.toString()
        val cache = synchronized(caches) {
            caches.firstOrNull {
                it.config.id == unitId
            }
        }
        // A cached entry decides the result alone: true only if it is an OFile, with no install
        // attempted.
        if (cache != null) {
            return cache is OFile
        }
        // A unit Orange already reports as locally installed counts as success without checking
        // its entity type. Otherwise a fresh install must return an OFile.
        if (!Orange.isLocalInstalled(unitId)) {
            val result = Orange.installSync(unitId)
            return result is OFile
        }
        return true
    }

    /**
     * Two entities match only when both id and version are equal, for example id "7" version 2
     * does not match id "7" version 3.
     */
    private fun OEntity.matches(id: String, version: Int): Boolean {
        return config.id == id && config.version == version
    }

    private fun OEntity.matches(target: OEntity): Boolean {
        return config.id == target.config.id && config.version == target.config.version
    }

}
