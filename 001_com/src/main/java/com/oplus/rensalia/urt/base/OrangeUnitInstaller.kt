/*
 * Adapts the base unit installer to an injected InstallManager by forwarding install, launch,
 * register and uninstall requests with the numeric id turned into a string. Results come back
 * through a listener. The listener keeps a local cache of installed instances, writes marker files
 * into each instance's root directory, and reports numeric states to configManager: 0 installed, 1
 * launched, 2 destroyed, 3 uninstalled. A verifier handed to the manager asks every entry of
 * statusManagerMap before a unit version may be recycled or removed. Both listener and verifier
 * are attached only in init, so cache updates begin after it runs. Launch calls try the cache
 * first.
 */
package com.oplus.rensalia.urt.base

import android.content.Context
import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.urt.base.UnitInstaller
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.configuration.oap2.ApkUtils
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.rensalia.orange.data.ResType
import java.io.File
import org.koin.core.component.inject
import install.info.UnitInstalledInfo
import rensalia.orange.api.InstallListener
import rensalia.orange.api.InstallManager
import rensalia.orange.api.InstallVerifier

class OrangeUnitInstaller(context: Context) : UnitInstaller(context) {
    /**
     * 已安装成功的Unit列表
     */
    private val installedList = ArrayList<ResInstance>()

    /**
     * Koin's inject is lazy, so the manager is resolved on the first read of unitManager, not when
     * the installer is constructed.
     */
    private val unitManagerLazy = inject<InstallManager>()
    private val unitManager: InstallManager
        get() = unitManagerLazy.value

    private val interceptor = InstallInterceptor()
    private inner class InstallInterceptor : InstallVerifier {
        // Logged as canRecycle; returns true only if every status manager's tryAcquire succeeds,
        // and an empty map gives true. The loop does not stop at the first refusal, so tryAcquire
        // is still called on the remaining entries; a non-numeric id makes toInt throw.
        override fun checkSignature(version: Int, id: String): Boolean {
            LogUtil.debug(TAG, "canRecycle [$id, $version]")
            var recyclable = true
            statusManagerMap.forEach {
                if (!it.value.tryAcquire(id.toInt(), version)) {
                    recyclable = false
                }
            }
            return recyclable
        }

        // Logged as canRemove; true only when every status manager reports the unit available, and
        // an empty map gives true.
        override fun checkChecksum(version: Int, id: String): Boolean {
            LogUtil.debug(TAG, "canRemove [$id, $version]")
            var removable = true
            statusManagerMap.forEach {
                if (!it.value.isUnitAvailable(id.toInt())) {
                    removable = false
                }
            }
            return removable
        }

        // The unzipped directory is checked by the inherited verify; the config argument is not
        // used.
        override fun verifyUnzip(unzipDir: File, config: ResConfig): Boolean = verify(unzipDir)
    }

    private val orangeListener = object : InstallListener {
        // Order is notify state 2, drop the cached entry matching both id and version, then call
        // reportResult on each status manager; a null configManager just skips the notification.
        override fun onDestroyed(version: Int, id: String) {
            LogUtil.debug(TAG, "onDestroyed [$id, $version]")
            // state 2: destroyed
            configManager?.notifyUnitStateChange(id.toInt(), version, 2)
            synchronized(installedList) {
                installedList.removeIf {
                    it.config.id == id && it.config.version == version
                }
            }
            statusManagerMap.forEach { it.value.reportResult(id.toInt(), version) }
        }

        override fun onInstalled(result: ResInstance, configuration: InstallConfiguration?) {
            LogUtil.debugSanitized(TAG, "onInstalled $result")
            // A missing success flag marks a root directory not yet seen as installed, so the
            // update broadcast fires only then. The flag is created right after, so a second
            // onInstalled for the same directory does not broadcast again.
            val flagFile = File("${result.rootDir}${File.separator}$AI_UNIT_INSTALL_SUCCESS_FLAG_FILE")
            if (!flagFile.exists() || !flagFile.isFile) {
                val unitId = result.config.id.toInt()
                val version = result.config.version
                // The log call is gated by the level, so the message string is only built when
                // INFO is enabled.
                if (LogUtil.logLevel <= Log.INFO) Log.i("RensaLia-$TAG", "try broadcast on new version installed, $unitId, $version")
                 configManager?.tryBroadcastUnitVersionUpdate(unitId, version)
            }
            createFlagWhenSuccessInstall(result)
            saveInstalled(result)
            // state 0: installed
            configManager?.notifyUnitStateChange(result.config.id.toInt(), result.config.version, 0, configuration)
        }

        // Same cache removal as onDestroyed, but reports state 3 and calls onStatusChanged instead
        // of reportResult.
        override fun onUninstalled(version: Int, id: String) {
            LogUtil.debug(TAG, "onUninstalled [$id, $version]")
            // state 3: uninstalled
            configManager?.notifyUnitStateChange(id.toInt(), version, 3)
            synchronized(installedList) {
                installedList.removeIf {
                    it.config.id == id && it.config.version == version
                }
            }
            statusManagerMap.forEach { it.value.onStatusChanged(id.toInt(), version) }
        }

        // Unlike destroy and uninstall, this drops every cached version whose id equals errorId.
        override fun onError(errorId: String, result: OError) {
            LogUtil.debugSanitized(TAG, "onError [$errorId] $result")
            synchronized(installedList) {
                installedList.removeIf { it.config.id == errorId }
            }
        }

        // Same flag and cache handling as onInstalled but without the broadcast check, and no
        // InstallConfiguration is passed with state 1.
        override fun onLaunched(result: ResInstance) {
            LogUtil.debugSanitized(TAG, "onLaunched $result type:${result.config.type}")
            createFlagWhenSuccessInstall(result)
            saveInstalled(result)
            // state 1: launched
            configManager?.notifyUnitStateChange(result.config.id.toInt(), result.config.version, 1)
        }
    }

    /**
     * The success flag is always written. The APK Java flag is added only when the schema major is
     * at least 3, subDir is "OAA" and ApkUtils finds the plugin in the APK. Example: schemaVersion
     * (3, 0) with subDir "OAA" and a plugin APK gets both files; (2, 5) gets only the success
     * flag.
     */
    private fun createFlagWhenSuccessInstall(instance: ResInstance) {
        LogUtil.debugSanitized(
            TAG,
            "createFlagWhenSuccessInstall config:${LogUtil.sanitize(instance.config.toString())} :${LogUtil.sanitize(instance.resPath)}"
        )
        createFlagFile(instance, AI_UNIT_INSTALL_SUCCESS_FLAG_FILE)
        if (instance.config.schemaVersion.first >= 3
            && instance.config.subDir == "OAA"
            && ApkUtils.isPluginInApk(instance.config.id.toInt(), instance.resPath)
        ) {
            createFlagFile(instance, AI_UNIT_INSTALL_APK_JAVA_FLAG_FILE)
        }
    }

    /**
     * An existing regular file is left alone; creation failures are logged and swallowed, so the
     * install callback continues.
     */
    private fun createFlagFile(instance: ResInstance, name: String) {
        val file = File("${instance.rootDir}${File.separator}${name}")
        if (!file.exists() || !file.isFile) {
            try {
                LogUtil.debug(TAG, "createFlagWhenSuccessInstall")
                file.createNewFile()
            } catch (e: Throwable) {
                LogUtil.error(TAG, "createFlagWhenSuccessInstall failed. $e")
            }
        }
    }

    /**
     * Upsert keyed by id and version: a relaunch replaces the stale instance instead of adding a
     * duplicate.
     */
    private fun saveInstalled(instance: ResInstance) {
        synchronized(installedList) {
            val index = installedList.indexOfFirst {
                it.config.id == instance.config.id && it.config.version == instance.config.version
            }
            if (index >= 0) {
                installedList[index] = instance
            } else {
                installedList.add(instance)
            }
        }
    }

    /**
     * Any cached version of the id is returned without checking isActive; otherwise a synchronous
     * install runs, and a null instance from the manager gives null.
     */
    override fun installRegistered(id: Int): File? {
        val idStr = id.toString()
        val installedInstance = synchronized(installedList) { installedList.firstOrNull { it.config.id == idStr } }
        if (installedInstance != null) {
            return File(installedInstance.rootDir)
        }
        val newInstance = unitManager.installSync(idStr, true)
        newInstance ?: return null
        return File(newInstance.rootDir)
    }

    override fun installRegisteredAsync(id: Int, replaceExisted: Boolean) {
        unitManager.installAsync(id.toString(), replaceExisted)
    }

    /**
     * The config is built from the file's name and length with type ZIP; only the result code is
     * returned and the instance is dropped.
     */
    override fun installZip(unitId: String, unitVersion: Int, sourceFile: File, subDir: String): Int {
        val config = ResConfig(
            unitId,
            unitVersion,
            sourceFile.name,
            sourceFile.length(),
            "",
            ResType.ZIP,
            subDir,
            false
        )
        val (_, resultCode) = unitManager.installSync(sourceFile.absolutePath, config, true)
        return resultCode
    }

    /**
     * APK installs always use subDir "Plugin" and pass noLib straight to the manager.
     */
    override fun installApk(unitId: String, unitVersion: Int, sourceFile: File, noLib: Boolean): Int {
        val config = ResConfig(
            unitId,
            unitVersion,
            sourceFile.name,
            sourceFile.length(),
            "",
            ResType.APK,
            "Plugin",
            false
        )
        val (_, resultCode) = unitManager.installSync(sourceFile.absolutePath, config, noLib)
        return resultCode
    }

    /**
     * Unlike the zip and APK paths, this forwards unzipDirList and schemaVersion;
     * schemaVersion.first later decides whether the APK Java flag is written.
     */
    override fun installCustom(
        unitId: String,
        unitVersion: Int,
        sourceFile: File,
        type: ResType,
        subDir: String,
        noLib: Boolean,
        unzipDirList: List<String>,
        schemaVersion: Pair<Int, Int>
    ): Int {
        val config = ResConfig(
            unitId,
            unitVersion,
            sourceFile.name,
            sourceFile.length(),
            "",
            type,
            subDir,
            false,
            unzipDirList,
            schemaVersion
        )
        val (_, resultCode) = unitManager.installSync(sourceFile.absolutePath, config, noLib)
        return resultCode
    }

    /**
     * Only the first cached entry for the id is checked, so an inactive first entry sends the call
     * to launchSync even if another cached version is active. The lock is released before the
     * manager call.
     */
    @Throws(InterruptedException::class)
    override fun launchEngine(id: Int): ResInstance? {
        val idStr = id.toString()
        synchronized(installedList) {
            val installedInstance = installedList.firstOrNull { it.config.id == idStr }
            if (installedInstance != null && installedInstance.isActive()) {
                return installedInstance
            }
        }
        return unitManager.launchSync(idStr, true)
    }

    /**
     * When the manager returns null the version is -1. The plugin is null when the service is not
     * an IAIPlugin, even though a real version may still be returned.
     */
    @Throws(InterruptedException::class)
    override fun launchPlugin(id: Int): Pair<IAIPlugin?, Int>  {
        val idStr = id.toString()
        var plugin: IAIPlugin? = null
        synchronized(installedList) {
            val installedInstance = installedList.firstOrNull { it.config.id == idStr }
            if (installedInstance != null && installedInstance.isActive()) {
                plugin = installedInstance.getService() as? IAIPlugin
                return Pair(plugin, installedInstance.config.version)
            }
        }

        val resInstance = unitManager.launchSync(idStr, true)
        plugin  = resInstance?.getService() as? IAIPlugin
        val version = resInstance?.config?.version ?: -1
        return Pair(plugin, version)
    }

    /**
     * The cache match needs both id and version, and the fallback asks the manager for exactly
     * that version.
     */
    @Throws(InterruptedException::class)
    override fun launchPlugin(id: Int, version: Int): IAIPlugin? {
        val idStr = id.toString()
        synchronized(installedList) {
            val installedInstance = installedList.firstOrNull { it.config.id == idStr && it.config.version == version }
            if (installedInstance != null && installedInstance.isActive()) {
                return installedInstance.getService() as? IAIPlugin
            }
        }
        val resInstance = unitManager.launchIdSpecSync(idStr, version)
        return  resInstance?.getService() as? IAIPlugin
    }


    /**
     * The scheme argument is not forwarded to the manager.
     */
    @Throws(InterruptedException::class)
    override fun register(
        filePath: String,
        config: ResConfig,
        scheme: String,
        replaceExisted: Boolean
    ): Int {
        return unitManager.register(filePath, config, replaceExisted)
    }

    override fun batchUninstall(configList: List<IUnitInstallConfig>) {
        unitManager.batchUninstall(configList)
    }

    override fun uninstall(id: Int, version: Int) {
        unitManager.uninstallSpecific(id.toString(), version)
    }

    /**
     * All versions below the given one are handed to the manager for removal in one call.
     */
    override fun uninstallBelow(id: Int, version: Int) {
        unitManager.uninstallBelowSpec(id.toString(), version)
    }

    override fun getLastConfiguration(id: Int): InstallConfiguration? {
        return unitManager.getLastConfiguration(id.toString())
    }

    override fun getInstalledVersion(id: Int): Int {
        return unitManager.getLocalInstalledVersion(id.toString())
    }

    override fun getRegisteredVersion(id: Int): Int {
        // Unlike getInstalledVersion, this reads the registered configuration version, passing
        // true as the second argument.
        return unitManager.getConfigurationVersion(id.toString(), true)
    }

    override fun getAllInstalledVersion(id: Int): List<Int> {
        return unitManager.getAllInstalledVersion(id.toString())
    }

    /**
     * Only the id reaches the manager; the version parameter is not forwarded.
     */
    override fun destroy(id: Int, version: Int) {
        unitManager.destroy(id.toString())
    }

    /**
     * The listener and verifier are attached before the base init is delegated to.
     */
    override fun init() {
        LogUtil.debug(TAG, "init")
        unitManager.setListener(orangeListener)
        unitManager.setInterceptor(interceptor)
        super.init()
    }

    /**
     * A null list from the manager gives an empty list; distinct removes repeats when several
     * configs share an id, so ids "7", "7", "9" yield [7, 9].
     */
    override fun getSupportIds(): List<Int> {
        val supports = unitManager.getSupportList()
        return supports?.let {
            val ids = arrayListOf<Int>()
            it.forEach { config -> ids.add(config.id.toInt()) }
            ids.distinct()
        } ?: listOf()

    }

    /**
     * Any exception while building the info, such as a non-numeric id, is logged and null is
     * returned; a null copiedPath becomes an empty string.
     */
    override fun getInstalledInfo(id: Int): UnitInstalledInfo? {
        val configuration = unitManager.getLastConfiguration(id.toString())
        if (LogUtil.logLevel <= Log.DEBUG) Log.d("RensaLia-$TAG", LogUtil.sanitize("getInstalledInfo: id = $id, configuration = $configuration"))
        if (configuration != null) {
            try {
                return UnitInstalledInfo(
                    configuration.id.toInt(),
                    configuration.version,
                    configuration.name,
                    configuration.type.name,
                    configuration.state.id,
                    configuration.sourceSize,
                    configuration.sourceHash,
                    configuration.copiedPath ?: "",
                    configuration.subInstallDir,
                    configuration.autoUninstall,
                )
            } catch (e: Throwable) {
                LogUtil.errorWithThrowable(TAG, "getInstalledInfo: $e", e)
            }
        }
        return null
    }

    companion object {
        private const val TAG = "OrangeUnitInstaller"
        /**
         * Marker file names written into an instance's root directory by createFlagFile.
         */
        private const val AI_UNIT_INSTALL_SUCCESS_FLAG_FILE = "ai_install_success"
        private const val AI_UNIT_INSTALL_APK_JAVA_FLAG_FILE = "ai_install_apk_java"
    }
}
