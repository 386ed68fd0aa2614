/*
 * Installs, launches, registers, uninstalls and destroys versioned plugin instances, keeping
 * loaded ones in an in-memory cache keyed by id and version. Each public operation takes a per-id
 * lock, hands the real work to `HandleChain`, updates `installCaches`, notifies the optional
 * `InstallListener` and posts cleanup of older versions to `AIOrangeHandlerThread`. Plugins
 * receive a shared `OrangeHook` in their `hook` field, and its calls move cached entries between
 * state 0 and 1. After the first launch, a task that reposts itself destroys instances left in
 * state 1 for over two minutes. When an `InstallVerifier` is set, it gates removals by checksum
 * and signature; without one, those checks count as passed.
 */
package com.oplus.orange

import android.app.Application
import com.oplus.rensalia.base.thread.AIOrangeHandlerThread
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.configuration.data.DetectorInstallConfig
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.configuration.data.OapInstallConfig
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.OError
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.config.HandleResult
import com.oplus.orange.config.UninstallConfig
import com.oplus.orange.dependency.PluginDependencyManager
import com.oplus.orange.event.HandleChain
import com.oplus.orange.interfaceorangeinstall.IOrangeHookManager
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallConfig
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallOperator
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallQuery
import com.oplus.orange.interfaceorangeinstall.IOrangeLaunchOperator
import com.oplus.orange.interfaceorangeinstall.IOrangeLifecycleManager
import com.oplus.orange.interfaceorangeinstall.IOrangeUninstallOperator
import com.oplus.orange.interfaceorangeres.IOrangeResConfigQuery
import com.oplus.orange.interfaceorangeres.IOrangeResInvalidConfigManager
import com.oplus.orange.interfaceorangeres.IOrangeResPathProvider
import com.oplus.orange.library.OrangeHook
import com.oplus.orange.plugin.InstallInfo
import com.oplus.orange.plugin.ORuntime
import com.oplus.orange.utils.FileUtil
import com.oplus.orange.utils.ReflectUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rensalia.orange.api.InstallListener
import rensalia.orange.api.InstallVerifier

/**
 * One instance backs every install, launch, uninstall, lifecycle, query and hook interface, so all
 * of them share the same cache, locks, listener and interceptor.
 */
class OrangeInstallManagerImpl(app: Application) : IOrangeInstallConfig, IOrangeInstallOperator, IOrangeLaunchOperator,
    IOrangeUninstallOperator, IOrangeLifecycleManager, IOrangeInstallQuery, IOrangeHookManager, KoinComponent, ORuntime {
    companion object {
        private const val TAG = "OrangeInstallManagerImpl"
        /**
         * 120000 ms, used both as the delay between recycle passes and as the idle threshold an
         * entry must exceed.
         */
        private const val RECYCLE_TIME = 1000 * 60 * 2L // 2min
    }

    /**
     * Koin `by inject()` resolves these lazily on first access, not at construction.
     */
    private val configQuery: IOrangeResConfigQuery by inject()
    private val pathProvider: IOrangeResPathProvider by inject()
    private val invalidConfigManager: IOrangeResInvalidConfigManager by inject()
    private val handleChain = HandleChain(app)

    /**
     * Copy-on-write iteration works on a snapshot, so the loops below can call `closeAndRemove`
     * while iterating without a ConcurrentModificationException.
     */
    private val installCaches = CopyOnWriteArrayList<ResInstance>() // 读多
    /**
     * Volatile so the unlocked first check in `scheduleDestroyMonitorIfNeed` sees a write made by
     * another thread.
     */
    @Volatile
    private var isDestroyMonitorScheduled = false

    /**
     * When null, `verifyUnzip` returns true and the checksum and signature gates in destroy and
     * recycle are treated as passed.
     */
    private var interceptor: InstallVerifier? = null
    private var listener: InstallListener? = null

    private val configManager: IUnitConfigManager by inject()
    private val dependencyManager: PluginDependencyManager by inject()

    override fun setListener(listener: InstallListener?) {
        this.listener = listener
    }

    override fun setInterceptor(interceptor: InstallVerifier) {
        this.interceptor = interceptor
    }

    /**
     * Clears the plugin's reflective `hook` field so later lifecycle calls no longer reach the
     * cache; failures are only logged.
     */
    override fun cancelHookListener(plugin: Any) {
        try {
            ReflectUtil.writeField(plugin, "hook", null)
        } catch (e: Exception) {
            LogUtil.errorSanitized(TAG, "unListen $plugin failed. ${e.message}")
        }
    }

    /**
     * Writes the shared `hook` object into the plugin's `hook` field; a failed write is logged and
     * not rethrown.
     */
    override fun setHookListener(plugin: Any) {
        try {
            ReflectUtil.writeField(plugin, "hook", hook)
        } catch (e: Exception) {
            LogUtil.error(TAG, "listen $plugin failed. ${e.message}")
        }
    }

    /**
     * Returns at once: the work runs later on the handler thread. Only the first active cached
     * instance for the id is handled. `onDestroyed` fires whenever the destroy succeeds, but the
     * entry leaves the cache only if the checksum gate passes.
     */
    override fun destroy(id: String) {
        LogUtil.info(TAG, "destroy $id")
        AIOrangeHandlerThread.handler.post {
            runLockAction(id) {
                val target: ResInstance? = installCaches.firstOrNull { it.config.id == id && it.isActive() }
                if (target != null) {
                    if (destroy(target)) {
                        val pluginId: String = target.config.id
                        val version: Int = target.config.version
                        if (interceptor == null || interceptor?.checkChecksum(version, pluginId) == true) {
                            closeAndRemove(target)
                        }
                        listener?.onDestroyed(version, pluginId)
                    }
                }
            }
        }
    }

    /**
     * Combines the current database config with the caller's version, so metadata comes from the
     * current install even for a history version. It returns null only when no current config
     * exists and does not check that the directory exists.
     */
    override fun getInfo(id: String, version: Int): InstallInfo? {
        val config = configQuery.getCurInstallConfiguration(id)
        if (config == null) {
            return null
        }
        val dir: String = pathProvider.getResDir(id, version, config.subInstallDir)
        return InstallInfo(
            id, version, config.type.id, dir, config.subInstallDir, config.autoUninstall,
            config.unzipDirList, config.schemaVersion
        )
    }

    /**
     * A cached entry for the current config version counts as already installed: listener gets
     * `onInstalled` with a null old config and nothing is reinstalled.
     */
    override fun install(id: String, autoDeleteZip: Boolean): ResInstance? {
        return runLockAction(id) {
            LogUtil.info(TAG, "install [$id] start. autoDeleteZip = $autoDeleteZip")
            val config = configQuery.getCurInstallConfiguration(id)
            var resInstance: ResInstance? = config?.let { checkIdle(id, it.version) }
            if (resInstance != null) {
                listener?.onInstalled(resInstance, null)
                return@runLockAction resInstance
            }
            val result = handleChain.install(id, false, autoDeleteZip)
            resInstance = result.installResult
            LogUtil.debugSanitized(TAG, "install [$id] end. $resInstance")
            if (resInstance != null) {
                updateOrAddCacheState(resInstance)
                // `config` was read before `handleChain.install`, so the listener gets the
                // configuration that was current before this install.
                listener?.onInstalled(resInstance, config)
                removeOldWhenNewInstalled(resInstance.config.id, resInstance.config.version, resInstance.config.autoUninstall)
            } else {
                listener?.onError(id, result.error)
            }
            return@runLockAction resInstance
        }
    }

    /**
     * When the query reports an update, it installs first; the nested `install` takes the same id
     * lock, which works because JVM monitors are reentrant.
     */
    override fun launch(id: String, autoDeleteZip: Boolean): ResInstance? {
        return runLockAction(id) {
            val (config, update) = configQuery.tryGetCurInstallConfiguration(id)
            if (update) {
                install(config?.id.toString(), false)
            }
            val resInstance: ResInstance? = config?.let { checkIdle(id, it.version) }
            LogUtil.infoSanitized(TAG, "launch [$id] -> $resInstance start. autoDeleteZip = $autoDeleteZip.")
            // An already active cached instance is returned as is; an inactive cached one is
            // relaunched through the chain rather than launched by id.
            if (resInstance != null && resInstance.isActive()) {
                listener?.onLaunched(resInstance)
                return@runLockAction resInstance
            }
            var result: HandleResult = if (resInstance != null) {
                handleChain.launch(resInstance, autoDeleteZip)
            } else {
                handleChain.launch(id, false, autoDeleteZip)
            }
            val launchResult = result.launchResult
            LogUtil.debugSanitized(TAG, "launch [$id] end. $launchResult")
            if (launchResult != null && launchResult.isActive()) {
                updateOrAddCacheState(launchResult)
                listener?.onLaunched(launchResult)
                removeOldWhenNewInstalled(launchResult.config.id, launchResult.config.version, launchResult.config.autoUninstall)
            } else {
                listener?.onError(id, result.error)
            }
            scheduleDestroyMonitorIfNeed()
            // The result is returned even when it is not active, while the listener got `onError`
            // for that case.
            return@runLockAction launchResult
        }
    }

    /**
     * Looks in the cache for the exact requested version before reading the config, so a running
     * history version returns without touching the database.
     */
    override fun launchFromHistory(id: String, version: Int): ResInstance? {
        return runLockAction(id) {
            LogUtil.info(TAG, "launchHistory [$id, $version] start.")
            val resInstance = checkIdle(id, version)
            if (resInstance != null && resInstance.isActive()) {
                listener?.onLaunched(resInstance)
                return@runLockAction resInstance
            }
            val (config, update) = configQuery.tryGetCurInstallConfiguration(id)
            if (update) {
                install(config?.id.toString(), false)
            }
            // A null config also takes this branch; `getInfo` then returns null and the result
            // carries error 70. Example: current version 5 with request 3 launches history;
            // request 5 launches normally with `autoDeleteZip` true.
            var result: HandleResult = if (config?.version != version) { // launch 历史版本
                val info = getInfo(id, version)
                if (info != null) {
                    handleChain.launchHistory(info)
                } else {
                    HandleResult().also { it.error = OError(70) }
                }
            } else { // launch 当前安装版本
                if (resInstance != null) {
                    handleChain.launch(resInstance, true)
                } else {
                    handleChain.launch(id, false, true)
                }
            }
            val launchResult = result.launchResult
            LogUtil.debugSanitized(TAG, "launchFromHistory [$id] end. $launchResult")
            if (launchResult != null && launchResult.isActive()) {
                updateOrAddCacheState(launchResult)
                listener?.onLaunched(launchResult)
                // With a history launch, `newVersion` is the older one. Launching 3 while 5 is
                // current posts destruction of inactive cached instances of every other version,
                // including 5.
                removeOldWhenNewInstalled(launchResult.config.id, launchResult.config.version, launchResult.config.autoUninstall)
            } else {
                listener?.onError(id, result.error)
            }
            scheduleDestroyMonitorIfNeed()
            return@runLockAction launchResult
        }
    }

    /**
     * Returns the error code from the chain's register result under the id's lock.
     */
    override fun register(path: String, config: ResConfig, overwrite: Boolean): Int {
        return runLockAction(config.id) {
            var result = handleChain.register(config, path, overwrite)
            result.error.code
        }
    }

    /**
     * Beyond the plain uninstall, numeric ids with a unit config of the same version go through
     * `batchUninstall`, which can also remove dependent child units. Non-numeric ids stop after
     * the first step.
     */
    override fun uninstall(config: UninstallConfig) {
        uninstallWithId(config)

        config.id.toIntOrNull()?.let { unitId ->
            val iUnitInstallConfig = configManager.queryUnitInstallConfig(unitId)
            if (iUnitInstallConfig != null && iUnitInstallConfig.unitVersion == config.version) {
                batchUninstall(listOf(iUnitInstallConfig))
            } else {
                uninstallWithId(config)
            }
        }
    }

    override fun uninstallWithoutDepends(config: UninstallConfig) {
        uninstallWithId(config)
    }

    /**
     * Does nothing when there is no current database config. If versions match, a running instance
     * blocks the uninstall; if they differ, only that version's directory is deleted.
     */
    private fun uninstallWithId(config: UninstallConfig) {
        runLockAction(config.id) {
            LogUtil.debug(TAG, "uninstall [${config.id}, ${config.version}].")
            var curInstall: InstallConfiguration? = configQuery.getCurInstallConfiguration(config.id)
            if (curInstall != null) {
                // version校验
                if (curInstall.version == config.version) {
                    if (checkActive(config.id, config.version) != null) {
                        LogUtil.warn(TAG, "uninstall abandon. [${config.id}, ${config.version}] is running!")
                    } else {
                        // The id is marked invalid for the duration of the chain uninstall and
                        // cleared afterwards whether or not it succeeded.
                        invalidConfigManager.addInvalidConfig(config.id)
                        LogUtil.debug(TAG, "uninstall [${config.id}, ${config.version}] start")
                        val handleResult: HandleResult = handleChain.uninstall(curInstall)
                        if (handleResult.uninstallResult) {
                            remove(config.id, config.version)
                            listener?.onUninstalled(curInstall.version, config.id)
                        }
                        invalidConfigManager.removeInvalidConfig(config.id)
                    }
                } else { // 版本与db中不一致，直接删除对应版本的插件目录
                    tryDeleteDirectly(config.id, config.version)
                }
            }
        }
    }

    /**
     * Routes through the dependency-aware `uninstall`, not `uninstallWithoutDepends`.
     */
    override fun uninstall(info: InstallInfo) {
        LogUtil.infoSanitized(TAG, "uninstall $info")
        uninstall(UninstallConfig(info.id, info.version))
    }

    /**
     * The set of unit ids in this batch goes to the dependency check, so a child used only by
     * units in the same batch can still be removed.
     */
    override fun batchUninstall(configList: List<IUnitInstallConfig>) {
        val needUninstallUnitSet = configList.map { it.unitId }.toSet()
        configList.forEach { config ->
            uninstallWithId(UninstallConfig(config.unitId.toString(), config.unitVersion))

            // Only these two config types carry `children`; the type check also smart-casts
            // `config` so `children` can be read below.
            if (config !is OapInstallConfig && config !is DetectorInstallConfig) {
                return@forEach
            }
            config.children.forEach { child ->
                val unitId = child.toInt()
                if (dependencyManager.canUnitBeSafelyRemoved(unitId, needUninstallUnitSet)) {
                    LogUtil.debugSanitized(TAG, "uninstall unit $unitId")
                    // A child is uninstalled at its own current database version, not a version
                    // taken from the parent.
                    val curInstallOfChildUnit = configQuery.getCurInstallConfiguration(unitId.toString())
                    if (curInstallOfChildUnit != null) {
                        uninstallWithId(UninstallConfig(curInstallOfChildUnit.id, curInstallOfChildUnit.version))
                    }
                }
            }
        }
    }

    override fun verifyUnzip(unzipDir: File, config: ResConfig): Boolean {
        return interceptor?.verifyUnzip(unzipDir, config) ?: true
    }

    /**
     * Returns `(instance, 0)` on success or when the version is already cached, and `(null,
     * errorCode)` when the chain fails.
     */
    override fun install(config: ResConfig, path: String, downgrade: Boolean, autoDeleteZip: Boolean): Pair<ResInstance?, Int> {
        return runLockAction(config.id) {
            LogUtil.infoSanitized(TAG, "install  for [$config, $path]. downgrade = $downgrade, autoDeleteZip = $autoDeleteZip")
            var resInstance: ResInstance? = checkIdle(config.id, config.version)
            if (resInstance != null) {
                listener?.onInstalled(resInstance, null)
                return@runLockAction Pair(resInstance, 0)
            }
            // Read before installing so `onInstalled` receives the configuration being replaced.
            val oldConfig = configQuery.getCurInstallConfiguration(config.id)
            val result: HandleResult = handleChain.install(config, path, downgrade, autoDeleteZip)
            resInstance = result.installResult
            LogUtil.debugSanitized(TAG, "install $config end. $resInstance")
            return@runLockAction if (resInstance != null) {
                updateOrAddCacheState(resInstance)
                listener?.onInstalled(resInstance, oldConfig)
                removeOldWhenNewInstalled(resInstance.config.id, resInstance.config.version, resInstance.config.autoUninstall)
                Pair(resInstance, 0)
            } else {
                listener?.onError(config.id, result.error)
                Pair(null, result.error.code)
            }
        }
    }

    /**
     * Each entry in the plugin's parent directory whose name parses as an Int becomes one
     * `InstallInfo` with the current config's metadata. The list is empty when no config or parent
     * directory exists, and it keeps the order `File.list` returns.
     */
    override fun getInfoList(id: String): ArrayList<InstallInfo> {
        val curConfig = configQuery.tryGetCurInstallConfiguration(id).first
        if (curConfig == null) {
            return ArrayList()
        }
        val pluginDir: String = pathProvider.getResParentDir(id, curConfig.subInstallDir) ?: return ArrayList()
        val parent = File(pluginDir)
        if (!parent.exists() || !parent.isDirectory) return ArrayList()
        val res = ArrayList<InstallInfo>()
        val versions = parent.list()
        if (versions != null) {
            for (ver in versions) {
                ver.toIntOrNull()?.let {
                    res.add(
                        InstallInfo(
                            id, it, curConfig.type.id, "$pluginDir${File.separator}$it",
                            curConfig.subInstallDir, curConfig.autoUninstall, curConfig.unzipDirList, curConfig.schemaVersion
                        )
                    )
                }
            }
        }
        return res
    }

    /**
     * Matches on id and version only, whatever the state, so inactive entries are returned too.
     */
    internal fun checkIdle(pluginId: String, version: Int): ResInstance? {
        for (item in installCaches) {
            if (item.config.id == pluginId && item.config.version == version) {
                return item
            }
        }
        return null
    }

    private fun checkActive(pluginId: String, version: Int): ResInstance? {
        for (item in installCaches) {
            if (item.config.id == pluginId && item.config.version == version && item.isActive()) {
                return item
            }
        }
        return null
    }

    /**
     * State 0 comes from `onDestroy`. Any other value refreshes `lastActiveTime`, so idle time
     * counts from the last non-destroy hook call. Every matching entry is updated.
     */
    private fun updateCacheState(pluginId: String, version: Int, state: Int) {
        for (item in installCaches) {
            if (item.config.id == pluginId && item.config.version == version) {
                item.state = state
                if (state != 0) {
                    item.lastActiveTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * When an entry already exists, only its state is copied and the passed object is not stored,
     * so callers may hold a different object than the cache does.
     */
    private fun updateOrAddCacheState(target: ResInstance) {
        val res = installCaches.firstOrNull { it.config.id == target.config.id && it.config.version == target.config.version }
        if (res != null) {
            res.state = target.state
        } else {
            target.state = target.state
            installCaches.add(target)
        }
    }

    /**
     * Closes and removes every cached entry for the pair; the snapshot iteration allows removal
     * inside the loop.
     */
    private fun remove(id: String, version: Int) {
        for (item in installCaches) {
            if (item.config.id == id && item.config.version == version) {
                closeAndRemove(item)
            }
        }
    }

    /**
     * Shared by all plugins. Example: a plugin calls "onCreate" at time t, giving state 1 with
     * `lastActiveTime` t; with no further hook calls, the first recycle pass after t+120000 ms
     * destroys it.
     */
    private val hook = object : OrangeHook {
        override fun call(pluginId: String, version: Int, method: String) {
            LogUtil.debug(TAG, "hook call $[$pluginId, $version, $method]")
            if (method == "onDestroy") {
                updateCacheState(pluginId, version, 0)
            } else {
                updateCacheState(pluginId, version, 1)
            }
        }
    }

    /**
     * Runs on the handler thread without holding any id lock while iterating; each `destroy` takes
     * its id's lock. Entries in state 0 are skipped and stay cached.
     */
    private fun autoRecycle() {
        for (item in installCaches) {
            val time = System.currentTimeMillis() - item.lastActiveTime
            if (time > RECYCLE_TIME) {
                val pluginId = item.config.id
                val version = item.config.version
                if (item.state == 1 && (interceptor == null || interceptor?.checkSignature(version, pluginId) == true)) {
                    LogUtil.infoSanitized(TAG, "execute destroy $item task if $time > $RECYCLE_TIME")
                    if (destroy(item)) {
                        if (interceptor == null || interceptor?.checkChecksum(version, pluginId) == true) {
                            closeAndRemove(item)
                        }
                        listener?.onDestroyed(version, pluginId)
                    }
                }
            }
        }
    }

    /**
     * Re-enters the id lock when the caller already holds it, so it can be called from inside
     * other locked actions.
     */
    private fun destroy(info: ResInstance): Boolean {
        return runLockAction(info.config.id) {
            LogUtil.debugSanitized(TAG, "destroy $info")
            val res = handleChain.destroy(info)
            return@runLockAction res.destroyResult
        }
    }

    /**
     * Closes before removing, so the instance is released even though the list removal relies on
     * element equality.
     */
    private fun closeAndRemove(item: ResInstance) {
        item.close()
        installCaches.remove(item)
    }

    /**
     * Holds one monitor per id; entries are never removed, so the map grows with each distinct id
     * seen.
     */
    private val lockMap: HashMap<String, Any> = HashMap()

    /**
     * The map lock is held only to fetch or create the id's monitor. Different ids then run in
     * parallel, while the same id is serialized and reentrant for nested calls from one thread.
     */
    private fun <T> runLockAction(id: String, action: () -> T): T {
        val obj = synchronized(lockMap) {
            lockMap.getOrPut(id) {
                Any()
            }
        }
        return synchronized(obj) {
            action.invoke()
        }
    }

    /**
     * Posted to the handler thread, so it runs after the caller's lock is released. Example: new
     * version 5 with inactive 3 and active 4 cached destroys and removes 3 and keeps 4.
     */
    private fun removeOldWhenNewInstalled(pluginId: String, newVersion: Int, needUninstall: Boolean) {
        AIOrangeHandlerThread.handler.post {
            runLockAction(pluginId) {
                LogUtil.debug(TAG, "removeOldWhenNewInstalled $pluginId, newVer = $newVersion")
                // The iterator walks a snapshot, so `closeAndRemove` inside the loop does not
                // disturb it.
                var it: MutableIterator<ResInstance> = installCaches.iterator()
                while (it.hasNext()) {
                    val resInstance = it.next()
                    val id = resInstance.config.id
                    val version = resInstance.config.version
                    if (id == pluginId && version != newVersion && !resInstance.isActive()) {
                        if (destroy(resInstance)) {
                            closeAndRemove(resInstance)
                            listener?.onDestroyed(version, id)
                        }
                    }
                }
            }
            // Runs outside the locked block above; `uninstallOld` takes the id lock itself.
            if (needUninstall) { // 删除旧版本的插件目录
                uninstallOld(pluginId, newVersion, false)
            }
        }
    }

    /**
     * Example: directories 2, 3, 4 and 5, database version 4 and `newVersion` 5 leave 2, 3 and 4
     * after the first filter and 2 and 3 after the second, so those two are deleted. With no
     * current config nothing is deleted.
     */
    override fun uninstallOld(id: String, newVersion: Int, force: Boolean) {
        runLockAction(id) {
            val curConfig = configQuery.getCurInstallConfiguration(id)
            val installInfoList = getInfoList(id)
            if (newVersion > 0) {// 保留大于等于newVersion的版本，只删除更旧的版本
                installInfoList.removeAll { it.version >= newVersion }
            }
            installInfoList.removeAll { (curConfig != null) && (it.version == curConfig.version) }// 可以保留当前db的版本先
            if (curConfig != null) { // 当前有db，则删除剩余的历史版本
                for (item in installInfoList) {
                    tryDeleteDirectly(item.id, item.version)
                }
            }
        }
    }

    /**
     * The path comes from `getInfo`, so without a current database config nothing is deleted; the
     * cache is not touched.
     */
    private fun tryDeleteDirectly(pluginId: String, version: Int) {
        LogUtil.debug(TAG, "tryDeleteDirectly $pluginId $version")
        val info = getInfo(pluginId, version) ?: return
        FileUtil.deleteFile(info.installDir)
    }

    /**
     * Reposts itself after every pass, so once started it runs every two minutes for the life of
     * the handler.
     */
    private fun scheduleDestroyMonitor() {
        AIOrangeHandlerThread.handler.postDelayed({
            autoRecycle()
            scheduleDestroyMonitor()
        }, RECYCLE_TIME)
    }

    /**
     * Double-checked locking on `this` makes sure only one recycle loop is started; only the
     * launch paths call it, so installs alone never start recycling.
     */
    private fun scheduleDestroyMonitorIfNeed() {
        if (!isDestroyMonitorScheduled) {
            synchronized(this) {
                if (!isDestroyMonitorScheduled) {
                    scheduleDestroyMonitor()
                    isDestroyMonitorScheduled = true
                }
            }
        }
    }
}
