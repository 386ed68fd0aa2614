package com.oplus.orange.core

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.oplus.orange.core.base.OrangeInterceptor
import com.oplus.orange.core.base.OrangeListener
import com.oplus.orange.core.base.Settings
import com.oplus.orange.core.config.InstallConfiguration
import com.oplus.orange.core.config.InstallState
import com.oplus.orange.core.config.ResConfig
import com.oplus.orange.core.config.ResController
import com.oplus.orange.core.entity.OEntity
import com.oplus.orange.core.install.InstallManager
import com.oplus.orange.core.utils.OrangeLog
import com.oplus.orange.core.utils.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Process-wide entry point for installing and launching resources. Asynchronous work is queued on
 * one shared executor, and work that needs the loaded config waits on initLatch first.
 */
class Orange private constructor(private val app: Application, private val settings: Settings) {

    /**
     * Created on first use, so a call that only queries state still builds a controller from app.
     */
    private val controller: ResController by lazy { ResController(app) }
    /**
     * Starts at 1. Async tasks block on await() with no limit. Sync calls wait at most
     * SYNC_AWAIT_TIME seconds and then carry on whatever the count is.
     */
    private val initLatch = CountDownLatch(1)
    /**
     * Shares settings and controller with this instance, so both work against the same config
     * state.
     */
    private val installManager by lazy { InstallManager(app, settings, controller) }
    /**
     * Built on first submission. Init, copy, install, launch and uninstall tasks all share this
     * pool.
     */
    private val executor by lazy {
        val threadNum = settings.threadNum
        // A threadNum of zero or below gives one worker that runs tasks in submission order. For
        // example, threadNum 3 gives three workers that can run tasks side by side.
        if (threadNum <= 0) {
            Executors.newSingleThreadExecutor()
        } else {
            Executors.newFixedThreadPool(threadNum)
        }
    }

    /**
     * Reads the companion flag, so the answer is shared across the process, not per instance.
     */
    fun hasInitialized(): Boolean = initFlag

    companion object {

        private const val TAG = "Orange"

        /**
         * Worker count used only when getInstance is given null settings.
         */
        private const val DEFAULT_THREAD_NUM = 3

        /**
         * Seconds a sync call waits for init before it proceeds anyway.
         */
        private const val SYNC_AWAIT_TIME = 5L

        /**
         * Written from an executor thread and read from callers, hence volatile.
         */
        @Volatile
        private var initFlag = false
        /**
         * Only ever holds an Application (see getInstance), never a shorter-lived Context.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: Orange? = null

        /**
         * Get orange instance.
         *
         * @param context application context
         * @param settings settings of Orange
         * @return Orange instance
         */
        @JvmStatic
        fun getInstance(context: Context, settings: Settings?): Orange {
            // Double-checked locking: a lock-free read first, then a second check under the lock
            // so only one instance is created.
            return instance ?: run {
                synchronized(this) {
                    // Default is <filesDir>/Orange, passed as both of the first two Settings
                    // arguments.
                    val oc = context.filesDir.absolutePath + File.separator + "Orange"
                    // Settings only take effect on the first call. Later calls return the existing
                    // instance and ignore them.
                    val realSettings = settings ?: Settings(oc, oc, DEFAULT_THREAD_NUM)
                    instance ?: run {
                        // Requires applicationContext to be an Application; the cast throws
                        // otherwise.
                        val application = if (context is Application) context else context.applicationContext as Application
                        Orange(application, realSettings).also {
                            instance = it
                        }
                    }
                }
            }
        }

        /**
         * Interceptor interface.
         *
         * @param i  installation behaviour.
         */
        @JvmStatic
        fun setInterceptor(i: OrangeInterceptor) {
            // Does nothing until getInstance or init has created the instance. The same holds for
            // the other companion calls below.
            instance?.interceptor(i)
        }

        /**
         * Listener interface.
         *
         * @param l  installation status.
         */
        @JvmStatic
        fun setListener(l: OrangeListener?) {
            instance?.listen(l)
        }

        /**
         * Init a config in Orange, based on assets path.
         *
         * @param context application context
         * @param settings install settings
         * @param debuggable enables debug log output
         */
        @JvmOverloads
        @JvmStatic
        @Synchronized
        fun init(context: Context, settings: Settings? = null, debuggable: Boolean = false) {
            // A negative version code is logged and init stops here, without creating an instance.
            val version = Utils.getVersionCode(context, context.packageName)
            if (version < 0) {
                OrangeLog.e(TAG, "init app version = $version is invalid!")
                return
            }
            // Uses the default assets dir "Orange" and config "Orange/Orange.json".
            getInstance(context, settings).initFromAssets(version, debuggable = debuggable)
        }

        /**
         * If has initialized
         *
         * @return true if has initialized
         */
        @JvmStatic
        fun isInitialized() = initFlag

        /**
         * Uninstall specific id by version
         *
         * @param id install id
         * @param version install version
         */
        @JvmStatic
        @Synchronized
        fun uninstall(id: String, version: Int) {
            instance?.uninstallSpecific(id, version)
        }

        /**
         * If support id
         *
         * @param id install id
         */
        @JvmStatic
        fun isSupported(id: String): Boolean {
            // The query helpers below return false, null or -1 when no instance exists.
            return instance?.controller?.canAccess(id) == true
        }

        /**
         * Get id list which be supported.
         *
         * @return list contains [ResConfig]
         */
        @JvmStatic
        fun getSupportList(): ArrayList<ResConfig>? {
            return instance?.controller?.configList
        }

        /**
         * Check Id is uninstalled safely.
         *
         * @param id specific id
         * @return true if is uninstalled safely
         */
        @JvmStatic
        fun isUninstallSafely(id: String): Boolean {
            return instance?.controller?.canRestore(id) == true
        }

        /**
         * Check Id is installed.
         *
         * @param id specific id
         * @param version install version
         * @return true if is installed
         */
        @JvmStatic
        fun isLocalInstalled(id: String, version: Int): Boolean {
            return instance?.controller?.isInstalled(id, version) == true
        }

        /**
         * Get installed version id
         *
         * @param id specific id
         * @return installed version with id
         */
        @JvmStatic
        fun getLocalInstalledVersion(id: String): Int {
            // Prefers the current slot and falls back to the previous one. It returns -1 when
            // neither is INSTALLED or the installed slot has no version.
            val configuration = instance?.controller?.getConfigurations(id)
            return if (configuration?.current?.state == InstallState.INSTALLED)
                configuration.current?.version ?: -1
            else if (configuration?.previous?.state == InstallState.INSTALLED)
                configuration.previous?.version ?: -1
            else
                -1
        }

        /**
         * Check Id is installed.
         *
         * @param id specific id
         * @return true if is installed
         */
        @JvmStatic
        fun isLocalInstalled(id: String): Boolean {
            // Only the current configuration counts here, unlike getLocalInstalledVersion, which
            // also accepts the previous one.
            val configuration = instance?.controller?.getCurInstallConfiguration(id)
            return configuration?.state == InstallState.INSTALLED
        }

        /**
         * Get a copy of the current configuration by id.
         *
         * @param id install id
         * @return install configuration
         */
        @JvmStatic
        fun getLastConfiguration(id: String): InstallConfiguration? {
            return instance?.controller?.getCurInstallConfiguration(id)?.copy()
        }

        /**
         * Launch from local or download.
         *
         * @param id install id
         * @param autoDeleteZip if delete zip AF after unzip.
         */
        @JvmOverloads
        @JvmStatic
        @Synchronized
        fun launch(id: String, autoDeleteZip: Boolean = true) {
            if (instance == null) {
                return
            }
            instance?.launchWithId(id, autoDeleteZip)
        }

        /**
         * Launch from local or download.
         *
         * @param id install id
         * @param autoDeleteZip if delete zip AF after unzip.
         */
        @JvmOverloads
        @JvmStatic
        fun launchSync(id: String, autoDeleteZip: Boolean = true): OEntity? {
            // Runs on the calling thread. It can block for up to SYNC_AWAIT_TIME plus the install
            // itself.
            return instance?.launchIdSync(id, autoDeleteZip)
        }

        /**
         * Install from local or download.
         *
         * @param id install id
         * @param autoDeleteZip if delete zip AF after unzip.
         */
        @JvmOverloads
        @JvmStatic
        @Synchronized
        fun install(id: String, autoDeleteZip: Boolean = true) {
            instance?.installWithId(id, autoDeleteZip)
        }

        /**
         * Install from local or download.
         *
         * @param id install id
         * @param autoDeleteZip if delete zip AF after unzip.
         */
        @JvmOverloads
        @JvmStatic
        fun installSync(id: String, autoDeleteZip: Boolean = true): OEntity? {
            return instance?.installIdSync(id, autoDeleteZip)
        }

        /**
         * Install from storage.
         *
         * @param filePath zip file path
         * @param config specific config by scheme.
         */
        @JvmStatic
        @Synchronized
        fun install(filePath: String, config: ResConfig) {
            instance?.installFromStorage(filePath, config)
        }

        /**
         * Install from storage.
         *
         * @param filePath zip file path
         * @param config specific config by scheme.
         */
        @JvmStatic
        fun installSync(filePath: String, config: ResConfig): OEntity? {
            return instance?.installFromStorageSync(filePath, config)
        }

        /**
         * Copy configuration resources.
         *
         * @param configuration installConfiguration
         */
        private fun copyConfiguration(orange: Orange, configuration: InstallConfiguration) {
            // Runs on an executor thread and copies by configuration id only.
            orange.installManager.copy(configuration.id)
        }

        /**
         * Resources init from assets.
         *
         * @param version  version code
         * @param id  assets dir
         * @param configName config file path in assets
         * @param autoCopy if auto copy
         * @param rootDir root dir from settings
         */
        private fun runInitFromAssets(
            orange: Orange,
            version: Int,
            id: String,
            configName: String?,
            autoCopy: Boolean,
            rootDir: String,
        ) {
            // With a null configName the stream is null, and initConfig receives null. use()
            // closes a non-null stream even if initConfig throws.
            try {
                configName?.let { orange.app.assets.open(it) }.use { ins ->
                    orange.controller.initConfig(version, id, configName, ins, rootDir)
                }
            } catch (e: Exception) {
                OrangeLog.e(TAG, "runInitFromAssets error by Exception. ${e.message}")
                orange.initLatch.countDown()
                return
            }
            // Set before auto-copy and installManager.init(), so isInitialized() can be true while
            // those are still running.
            initFlag = true
            if (autoCopy) {
                // Copies are queued on the same executor. With a single worker they start only
                // after this task returns.
                orange.copyAllRegistered()
            }
            orange.installManager.init()
            // Releases every task blocked in initLatch.await().
            orange.initLatch.countDown()
        }

        /**
         * Resources init from storage files.
         *
         * @param version version code
         * @param id storage dir
         * @param configName config name file path
         * @param autoCopy if auto copy
         * @param rootDir root dir from settings
         */
        private fun runInitFromStorage(
            orange: Orange,
            version: Int,
            id: String,
            configName: String?,
            autoCopy: Boolean,
            rootDir: String,
        ) {
            // The file is opened here on the executor thread, so a missing file surfaces in this
            // task.
            try {
                configName?.let { FileInputStream(it) }.use { ins ->
                    orange.controller.initConfig(version, id, configName, ins, rootDir, "file")
                }
            } catch (e: Exception) {
                OrangeLog.e(TAG, "runInitFromStorage error by Exception. ${e.message}")
                orange.initLatch.countDown()
                return
            }
            initFlag = true
            if (autoCopy) {
                orange.copyAllRegistered()
            }
            orange.installManager.init()
            orange.initLatch.countDown()
        }

        /**
         * Uninstall older versions of the id.
         *
         * @param id install id
         */
        private fun runUninstallOld(orange: Orange, id: String) {
            // Waits with no timeout before removing older versions.
            orange.initLatch.await()
            orange.installManager.uninstallOld(id)
        }
    }

    /**
     * copy all registered file with auto copy mode.
     */
    private fun copyAllRegistered() {
        OrangeLog.d(TAG, "copyAllRegistered")
        // A null registeredList copies nothing. Each configuration becomes its own task.
        controller.registeredList?.forEach { configuration ->
            executor.execute {
                copyConfiguration(
                    this,
                    configuration
                )
            }
        }
    }

    /**
     * install or launch by scheme
     *
     * @param path zip file path
     * @param scheme assets or file
     * @param config config
     * @param launch launch or install, true if launch, false if install
     */
    private fun installOrLaunch(
        path: String,
        scheme: String,
        config: ResConfig,
        downgrade: Boolean,
        autoDeleteZip: Boolean,
        launch: Boolean,
    ) {
        try {
            // The task holds a pool thread while it waits on the latch. Tasks queued behind it on
            // a single worker wait too.
            executor.execute {
                initLatch.await()
                installManager.installOrLaunch(config, scheme, path, downgrade, autoDeleteZip, launch)
            }
        } catch (e: Exception) {
            OrangeLog.e(TAG, "installOrLaunch [$config] failed. ${e.message}")
        }
    }

    /**
     * install or launch by scheme synchronized
     *
     * @param path zip file path
     * @param scheme assets or file
     * @param config config
     * @param launch launch or install, true if launch, false if install
     */
    private fun installOrLaunchSync(
        path: String,
        scheme: String,
        config: ResConfig,
        downgrade: Boolean,
        autoDeleteZip: Boolean,
        launch: Boolean,
    ): OEntity {
        // Skips the wait once the latch is open. A timed-out await is ignored, and the call
        // proceeds.
        if (initLatch.count > 0L) {
            initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
        }
        return installManager.installOrLaunch(config, scheme, path, downgrade, autoDeleteZip, launch)
    }

    /**
     * resources init.
     *
     * @param version version code
     * @param assetsDir assets dir
     * @param configName config file path in assets
     */
    @JvmOverloads
    @Synchronized
    fun initFromAssets(
        version: Int,
        assetsDir: String = "Orange",
        configName: String? = "Orange/Orange.json",
        debuggable: Boolean = false,
    ) {
        OrangeLog.iMask(TAG, "initFromAssets $version $assetsDir, $configName. $settings.")
        // Debug output is a global switch, so the last init call decides it.
        OrangeLog.setDebuggable(debuggable)
        // Settings are read on the calling thread and passed into the task as plain values.
        val autoCopy = settings.isAutoCopy
        val rootDir = settings.rootDir
        var queued = false
        try {
            // The task runs later on the executor. Only exceptions thrown by execute() itself
            // reach these catch blocks.
            executor.execute { runInitFromAssets(this, version, assetsDir, configName, autoCopy, rootDir) }
            queued = true
        } catch (e: IOException) {
            OrangeLog.e(TAG, "initFromAssets error by IOException. ${e.message}")
        } catch (e: Exception) {
            OrangeLog.e(TAG, "initFromAssets error by Exception. ${e.message}")
        } finally {
            if (!queued) initLatch.countDown()
        }
    }

    /**
     * resources init from file system storage.
     *
     * @param version version code
     * @param storageDir storage dir
     * @param configName config file path
     */
    @JvmOverloads
    @Synchronized
    fun initFromStorage(
        version: Int,
        storageDir: String,
        configName: String? = null,
        debuggable: Boolean = false,
    ) {
        OrangeLog.iMask(TAG, "initFromStorage $version $storageDir, $configName. $settings.")
        OrangeLog.setDebuggable(debuggable)
        val autoCopy = settings.isAutoCopy
        val rootDir = settings.rootDir
        var queued = false
        try {
            // As in initFromAssets, failures inside the task are not caught here.
            executor.execute { runInitFromStorage(this, version, storageDir, configName, autoCopy, rootDir) }
            queued = true
        } catch (e: FileNotFoundException) {
            OrangeLog.e(TAG, "initFromStorage error by FileNotFoundException. ${e.message}")
        } catch (e: SecurityException) {
            OrangeLog.e(TAG, "initFromStorage error by SecurityException. ${e.message}")
        } catch (e: Exception) {
            OrangeLog.e(TAG, "initFromStorage error by Exception. ${e.message}")
        } finally {
            if (!queued) initLatch.countDown()
        }
    }

    /**
     * Install from file relative path in assets dir.
     *
     * @param assetsPath zip file path
     * @param config config
     */
    @JvmOverloads
    fun installFromAssets(
        assetsPath: String,
        config: ResConfig,
        downgrade: Boolean = false,
        autoDeleteZip: Boolean = true,
    ) {
        // "assets" resolves assetsPath inside the APK assets. The last argument false means
        // install, not launch.
        installOrLaunch(assetsPath, "assets", config, downgrade, autoDeleteZip, false)
    }

    /**
     * Install from file relative path in assets dir.
     *
     * @param assetsPath zip file path
     * @param config config
     */
    @JvmOverloads
    fun installFromAssetsSync(
        assetsPath: String,
        config: ResConfig,
        downgrade: Boolean = false,
        autoDeleteZip: Boolean = true,
    ): OEntity {
        return installOrLaunchSync(assetsPath, "assets", config, downgrade, autoDeleteZip, false)
    }

    /**
     * Install from storage.
     *
     * @param filePath zip file path
     * @param config config
     */
    @JvmOverloads
    fun installFromStorage(
        filePath: String,
        config: ResConfig,
        downgrade: Boolean = false,
        autoDeleteZip: Boolean = true,
    ) {
        // "file" treats filePath as a filesystem path.
        installOrLaunch(filePath, "file", config, downgrade, autoDeleteZip, false)
    }

    /**
     * Install from storage.
     *
     * @param filePath zip file path
     * @param config config
     */
    @JvmOverloads
    fun installFromStorageSync(
        filePath: String,
        config: ResConfig,
        downgrade: Boolean = false,
        autoDeleteZip: Boolean = true,
    ): OEntity {
        return installOrLaunchSync(filePath, "file", config, downgrade, autoDeleteZip, false)
    }

    /**
     * Launch from file relative path in assets dir.
     *
     * @param assetsPath zip file path
     * @param config config
     */
    @JvmOverloads
    fun launchFromAssets(
        assetsPath: String,
        config: ResConfig,
        downgrade: Boolean = false,
        autoDeleteZip: Boolean = true,
    ) {
        // The last argument true selects launch instead of install.
        installOrLaunch(assetsPath, "assets", config, downgrade, autoDeleteZip, true)
    }

    /**
     * Launch from file relative path in assets dir.
     *
     * @param assetsPath zip file path
     * @param config config
     */
    @JvmOverloads
    fun launchFromAssetsSync(
        assetsPath: String,
        config: ResConfig,
        downgrade: Boolean = false,
        autoDeleteZip: Boolean = true,
    ): OEntity {
        return installOrLaunchSync(assetsPath, "assets", config, downgrade, autoDeleteZip, true)
    }

    /**
     * Launch from file.
     *
     * @param filePath zip file path
     * @param config config
     */
    @JvmOverloads
    fun launchFromStorage(
        filePath: String,
        config: ResConfig,
        downgrade: Boolean = false,
        autoDeleteZip: Boolean = true,
    ) {
        installOrLaunch(filePath, "file", config, downgrade, autoDeleteZip, true)
    }

    /**
     * Launch from file.
     *
     * @param filePath zip file path
     * @param config config
     */
    @JvmOverloads
    fun launchFromStorageSync(
        filePath: String,
        config: ResConfig,
        downgrade: Boolean = false,
        autoDeleteZip: Boolean = true,
    ): OEntity {
        return installOrLaunchSync(filePath, "file", config, downgrade, autoDeleteZip, true)
    }

    /**
     * Launch from local or download.
     *
     * @param id install id
     * @param autoDeleteZip if delete zip AF after unzip.
     */
    fun launchWithId(id: String, autoDeleteZip: Boolean) {
        try {
            executor.execute {
                initLatch.await()
                installManager.launch(id, autoDeleteZip)
            }
        } catch (e: Exception) {
            OrangeLog.e(TAG, "launchWithId [$id] failed. ${e.message}")
        }
    }

    /**
     * Launch from local or download, sync method.
     *
     * @param id install id
     * @param autoDeleteZip if delete zip AF after unzip.
     */
    fun launchIdSync(id: String, autoDeleteZip: Boolean): OEntity {
        // The same bounded wait as installOrLaunchSync: after SYNC_AWAIT_TIME seconds it launches
        // regardless.
        if (initLatch.count > 0L) {
            initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
        }
        return installManager.launch(id, autoDeleteZip)
    }

    /**
     * Install from local or download.
     *
     * @param id install id
     * @param autoDeleteZip if delete zip AF after unzip.
     */
    fun installWithId(id: String, autoDeleteZip: Boolean) {
        try {
            executor.execute {
                initLatch.await()
                installManager.install(id, autoDeleteZip)
            }
        } catch (e: Exception) {
            OrangeLog.e(TAG, "installWithId [$id] failed. ${e.message}")
        }
    }

    /**
     * Install from local or download.
     *
     * @param id install id
     * @param autoDeleteZip if delete zip AF after unzip.
     */
    fun installIdSync(id: String, autoDeleteZip: Boolean): OEntity {
        // The same bounded wait before a synchronous install.
        if (initLatch.count > 0L) {
            initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
        }
        return installManager.install(id, autoDeleteZip)
    }

    /**
     * Listen install status.
     */
    fun listen(listener: OrangeListener?) {
        // Creates installManager if needed, so a listener can be set before init runs.
        installManager.setListener(listener)
    }

    /**
     * Interceptor interface.
     *
     * @param monitor  installation behaviour.
     */
    fun interceptor(monitor: OrangeInterceptor) {
        // Creates installManager if needed, like listen.
        installManager.setInterceptor(monitor)
    }

    /**
     * Uninstall older versions of the id.
     *
     * @param id need to uninstall
     */
    fun uninstallOld(id: String) {
        try {
            // runUninstallOld waits on the latch with no timeout, holding a pool thread until init
            // is done.
            executor.execute { runUninstallOld(this, id) }
        } catch (e: Exception) {
            OrangeLog.e(TAG, "install [$id] failed. ${e.message}")
        }
    }

    /**
     * Uninstall specific id by version
     *
     * @param id need to uninstall
     * @param version need to uninstall
     */
    fun uninstallSpecific(id: String, version: Int) {
        try {
            executor.execute {
                // Waits with no timeout so the uninstall sees the loaded config.
                initLatch.await()
                installManager.uninstall(id, version)
            }
        } catch (e: Exception) {
            OrangeLog.e(TAG, "uninstallSpecific [$id, $version] failed. ${e.message}")
        }
    }
}
