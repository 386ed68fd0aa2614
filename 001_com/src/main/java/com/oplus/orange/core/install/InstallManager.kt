/*
 * Manages entities identified by id and version through their whole lifecycle: installing,
 * launching, destroying idle ones and uninstalling old or long-unused versions. Each public
 * operation runs under a per-id lock from runLockAction. It builds a HandleRequest, passes it
 * through HandleChain, records the resulting OEntity in installCaches and reports to the optional
 * listener. installCaches is touched by caller threads, the work handler thread and plugin hook
 * callbacks, so every access synchronizes on the list itself. init has to run first: it starts the
 * work thread that drives the periodic destroy monitor and the delayed uninstall check, and it can
 * swap in a HostClassLoader.
 */
package com.oplus.orange.core.install

import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import chain.HandleChain
import handle.HandleRequest
import com.oplus.orange.core.base.OrangeInterceptor
import com.oplus.orange.core.base.OrangeListener
import com.oplus.orange.core.base.Settings
import com.oplus.orange.core.config.ResConfig
import com.oplus.orange.core.config.ResController
import com.oplus.orange.core.context.AarContext
import com.oplus.orange.core.context.OrangeApp
import com.oplus.orange.core.context.PluginContext
import com.oplus.orange.core.entity.OAarPatch
import com.oplus.orange.core.entity.OEntity
import com.oplus.orange.core.entity.OPlugin
import com.oplus.orange.core.loader.HostClassLoader
import com.oplus.orange.core.utils.OrangeLog
import com.oplus.orange.core.utils.ReflectUtil
import com.oplus.orange.core.utils.Utils
import com.oplus.orange.library.OrangeHook
import java.io.File

/**
 * controller supplies the stored configurations for each id, and settings switches class loader
 * hooking, recycling and automatic uninstalling on or off.
 */
class InstallManager(
    val app: Application,
    private val settings: Settings,
    internal val controller: ResController
) {

    /**
     * Set only in init, when hookContext is enabled and the application is an OrangeApp; plugin
     * and aar contexts are registered into it when cached and removed from it when destroyed and
     * dropped.
     */
    var hostContext: OrangeApp? = null
        private set
    /**
     * Non-null once init has assigned it, which also stops later init calls from building a second
     * loader.
     */
    var hostClassLoader: HostClassLoader? = null
        private set
    /**
     * Built on first use and given this manager; most calls ask it for a fresh context per
     * request.
     */
    private val handleChain by lazy { HandleChain(app, this) }
    /**
     * Holds at most one entry per id and version pair, because updateOrAddCacheState updates a
     * match instead of adding. checkActive treats state 1 as running, and destroy paths set state
     * 0.
     */
    private val installCaches = arrayListOf<OEntity>()
    /**
     * Lock objects are created on demand and never removed, so calls for the same id run one at a
     * time while different ids run in parallel.
     */
    private val lockMap = hashMapOf<String, Any>()
    /**
     * Stays null until init; postings such as workHandler?.post are skipped silently before then.
     */
    private var workHandler: Handler? = null
    private var interceptor: OrangeInterceptor? = null
    private var listener: OrangeListener? = null
    /**
     * Written into plugins by listen. A reported "onDestroy" sets state 0; any other method name
     * sets state 1 and refreshes lastActiveTime, so the destroy monitor sees the plugin as
     * recently active. Example: call("a", 3, "onResume") marks cached ("a", 3) running.
     */
    private val hook = object : OrangeHook() {
        override fun call(id: String, version: Int, method: String) {
            OrangeLog.d(TAG, "hook call $[$id, $version, $method]")
            updateCacheState(id, version, if (method == "onDestroy") {
                0
            } else {
                1
            })
        }
    }

    /**
     * Returns the cached entry for this exact version only while it is running; uninstall paths
     * use it to refuse removing code in use.
     */
    private fun checkActive(id: String, verCode: Int): OEntity? {
        return synchronized(installCaches) {
            installCaches.find { it.config.id == id && it.config.version == verCode }
                ?.takeIf { it.state == 1 }
        }
    }

    /**
     * Returns the cached entry whatever its state, so callers check state themselves.
     */
    private fun checkIdle(id: String, verCode: Int): OEntity? {
        return synchronized(installCaches) {
            installCaches.find { it.config.id == id && it.config.version == verCode }
        }
    }

    /**
     * Only reports the chain's destroyResult and leaves state and cache untouched; callers update
     * both when it returns true. The id lock is reentrant, so callers already holding it do not
     * block here.
     */
    private fun destroy(info: OEntity): Boolean {
        return runLockAction(info.config.id) {
            OrangeLog.d(TAG, "destroy $info")
            val context = handleChain.newContext()
            HandleChain.handle(context, HandleRequest().also {
                it.type = 16
                it.entity = info
            }).destroyResult
        }
    }

    /**
     * Synchronized so concurrent calls cannot start two work threads. A second call skips the
     * thread setup but still retries the class loader part while hostClassLoader is null.
     */
    @Synchronized
    fun init() {
        if (workHandler == null) {
            HandlerThread("InstallManager").apply {
                start()
                workHandler = Handler(looper)
            }
            // The destroy monitor reschedules itself, whereas the uninstall check runs once after
            // its delay.
            scheduleDestroyMonitor()
            postUninstallTask()
        }

        if (settings.hook && hostClassLoader == null) {
            // Returning quietly here leaves hostClassLoader null, so a later init call can try
            // again.
            val baseContext = app.baseContext ?: return
            try {
                val packageInfo = ReflectUtil.readField(baseContext, "mPackageInfo") ?: return
                // The new loader is built from the application loader's parent and the original
                // application loader, with this manager passed in.
                hostClassLoader = HostClassLoader(
                    app.classLoader.parent,
                    this@InstallManager,
                    app.classLoader,
                    settings.optimization
                )
                // Replaces the loader stored in the base context's package info by reflection, so
                // classes the package loads from then on go through hostClassLoader.
                ReflectUtil.writeField(packageInfo, "mClassLoader", hostClassLoader)
                if (settings.hookContext && app is OrangeApp) {
                    hostContext = app
                }
                OrangeLog.d(TAG, "init classloader $hostContext $hostClassLoader")
            } catch (e: Exception) {
                OrangeLog.e(TAG, "init classloader err. ${e.message}")
            }
        }
    }

    /**
     * Runs only when uninstallLongUnused is set, one DELAY_AUTO_INSTALL after init.
     */
    private fun postUninstallTask() {
        val handler = workHandler ?: return
        if (settings.uninstallLongUnused) {
            handler.postDelayed(this::runUninstallCheck, DELAY_AUTO_INSTALL)
        }
    }

    /**
     * Drops every matching entry without changing its state or notifying the listener.
     */
    private fun remove(id: String, version: Int) {
        synchronized(installCaches) {
            val iterator = installCaches.iterator()
            while (iterator.hasNext()) {
                iterator.next().takeIf {
                    it.config.id == id && it.config.version == version
                }?.let {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Posted to the work thread so installs and launches return first. Other cached versions of
     * the id that are not running get destroyed and dropped. Example: after v5 installs with v4
     * idle and v3 running, v4 is removed and v3 stays.
     */
    private fun removeOldWhenNewInstalled(
        id: String,
        newVer: Int,
        uninstallOld: Boolean
    ) {
        workHandler?.post {
            runLockAction(id) {
                OrangeLog.d(TAG, "removeOldWhenNewInstalled $id, newVer = $newVer")
                synchronized(installCaches) {
                    val iterator = installCaches.iterator()
                    while (iterator.hasNext()) {
                        val entity = iterator.next()
                        val entityId = entity.config.id
                        val entityVer = entity.config.version
                        if (entityId == id
                            && entityVer != newVer
                            && entity.state != 1
                            && destroy(entity)
                        ) {
                            entity.state = 0
                            iterator.remove()
                            hostContext?.remove(entityId)
                            listener?.onDestroyed(entityId, entityVer)
                        }
                    }
                }
            }

            // Runs outside the id lock block, with force false, so an interceptor must approve
            // removing the previous version.
            if (uninstallOld) {
                uninstallOld(id, false)
            }
        }
    }

    /**
     * Uses the chain's shared lazy context rather than a new one, and ignores the result.
     */
    fun copy(id: String) {
        runLockAction(id) {
            val context = handleChain.contextLazy.value
            HandleChain.handle(context, HandleRequest().also {
                it.type = 2
                it.id = id
            })
        }
    }

    /**
     * Only a version matching the stored previous or current configuration can be removed, and
     * never while it is running. On success the cache entry goes away and the listener hears of
     * it. Unlike the automatic paths, no interceptor is consulted.
     */
    fun uninstall(id: String, version: Int) {
        runLockAction(id) {
            OrangeLog.d(TAG, "uninstall [$id, $version].")
            val conf = controller.getConfigurations(id) ?: return@runLockAction
            // previous is checked first, so it wins when both carry the same version.
            val toUninstall = when {
                conf.previous?.version == version -> conf.previous
                conf.current?.version == version -> conf.current
                else -> null
            } ?: return@runLockAction
            val active = checkActive(id, version)
            if (active != null) {
                OrangeLog.w(TAG, "uninstall abandon. [$id, $version] is running!")
                return@runLockAction
            }

            OrangeLog.d(TAG, "uninstall [$id, $version] start")
            val result = HandleChain.handle(handleChain.newContext(), HandleRequest().also {
                it.type = 32
                it.conf = toUninstall
            })
            if (result.uninstallResult) {
                remove(id, version)
                listener?.onUninstalled(id, toUninstall.version)
            }
        }
    }

    /**
     * Targets only the previous configuration, and only when a current one also exists. With force
     * false the interceptor must exist and approve; no interceptor means rejection.
     */
    @JvmOverloads
    fun uninstallOld(id: String, force: Boolean = true) {
        runLockAction(id) {
            OrangeLog.d(TAG, "uninstallOld $id force $force")
            val conf = controller.getConfigurations(id) ?: return@runLockAction
            if (conf.current == null || conf.previous == null) {
                return@runLockAction
            }

            conf.previous?.also { previous ->
                val active = checkActive(previous.id, previous.version)
                if (active != null) {
                    OrangeLog.w(TAG, "uninstall abandon. [$id, ${previous.version}] is running!")
                    return@runLockAction Unit
                }

                if (!force && (interceptor == null || !interceptor!!.canUninstall(previous.id, previous.version))) {
                    OrangeLog.w(TAG, "uninstall reject for [$id, ${previous.version}]!")
                    return@runLockAction Unit
                }

                val result = HandleChain.handle(handleChain.newContext(), HandleRequest().also {
                    it.type = 32
                    it.conf = previous
                })
                if (result.uninstallResult) {
                    remove(id, previous.version)
                    listener?.onUninstalled(id, previous.version)
                }
            }
        }
    }

    /**
     * The first cached OPlugin whose clazzList names the class decides the outcome. If its loader
     * throws or yields null, null is returned without trying other plugins. The cache lock is held
     * during loadClass.
     */
    fun loadClassIfNeed(className: String, resolve: Boolean): Class<*>? {
        synchronized(installCaches) {
            installCaches.forEach {
                if (it is OPlugin && it.clazzList?.contains(className) == true) {
                    try {
                        it.classLoader?.loadClass(className)?.also { cls ->
                            OrangeLog.d(TAG, "loadClassIfNeed $cls")
                            return cls
                        }
                    } catch (e: Exception) {
                        OrangeLog.e(TAG, "loadClassIfNeed $className failed. ${e.message}")
                    }
                    return null
                }
            }
        }
        return null
    }

    fun setInterceptor(i: OrangeInterceptor) {
        interceptor = i
    }

    fun setListener(l: OrangeListener?) {
        listener = l
    }

    /**
     * With no interceptor set, every unzip passes verification.
     */
    fun verifyUnzip(unzipDir: File, config: ResConfig): Boolean {
        interceptor ?: return true
        return interceptor!!.verifyUnzip(unzipDir, config)
    }

    /**
     * 根据id安装config中存储的当前版本
     */
    fun install(id: String, autoDeleteZip: Boolean): OEntity? {
        // Installs the version the controller marks as current. If that version is already cached
        // in any state, it reports onInstalled and returns without running the chain. Otherwise a
        // successful result is cached, announced and followed by cleanup of other versions. A null
        // result triggers onError and returns null.
        return runLockAction(id) {
            OrangeLog.d(TAG, "install [$id] start. autoDeleteZip = $autoDeleteZip")
            val conf = controller.getCurInstallConfiguration(id)
            // Without a current configuration there is nothing to look up, and the chain still
            // runs with just the id.
            val entity = conf?.let {
                checkIdle(id, conf.version)
            }
            if (entity != null) {
                listener?.onInstalled(entity)
                return@runLockAction entity
            }
            val result = HandleChain.handle(handleChain.newContext(), HandleRequest().also {
                it.type = 6
                it.id = id
                it.downgrade = false
                it.autoDeleteZip = autoDeleteZip
            })
            val newEntity = result.installResult
            OrangeLog.d(TAG, "install [$id] end. $newEntity")
            if (newEntity != null) {
                updateOrAddCacheState(newEntity)
                listener?.onInstalled(newEntity)
                removeOldWhenNewInstalled(
                    newEntity.config.id, newEntity.config.version,
                    settings.autoUninstallOld
                )
            } else {
                listener?.onError(id, result.error)
            }
            newEntity
        }
    }

    /**
     * Success means a returned entity in state 1. A cached running entity is returned at once, and
     * a cached idle one is relaunched through the chain. Otherwise a full request by id runs.
     */
    fun launch(id: String, autoDeleteZip: Boolean): OEntity? {
        return runLockAction(id) {
            OrangeLog.d(TAG, "launch [$id] start. autoDeleteZip = $autoDeleteZip")
            val conf = controller.getCurInstallConfiguration(id)
            val entity = conf?.let { checkIdle(id, conf.version) }
            if (entity != null && entity.state == 1) {
                listener?.onLaunched(entity)
                return@runLockAction entity
            }

            // Reached only when the entry is absent or not running; the elvis also falls back to a
            // full request if relaunch yields null.
            val result = entity?.takeIf {
                it.state != 1
            }?.let {
                handleChain.relaunch(it, autoDeleteZip)
            } ?: let {
                HandleChain.handle(handleChain.newContext(), HandleRequest().also {
                    it.type = 14
                    it.id = id
                    it.downgrade = false
                    it.autoDeleteZip = autoDeleteZip
                })
            }
            val newEntity = result.launchResult
            OrangeLog.d(TAG, "launch [$id] end. $newEntity")
            // An entity returned in a state other than 1 counts as failure: onError fires and the
            // entity is still returned, but not cached.
            if (newEntity != null && newEntity.state == 1) {
                updateOrAddCacheState(newEntity)
                listener?.onLaunched(newEntity)
                removeOldWhenNewInstalled(
                    newEntity.config.id, newEntity.config.version,
                    settings.autoUninstallOld
                )
            } else {
                listener?.onError(id, result.error)
            }
            newEntity
        }
    }

    fun installOrLaunch(
        config: ResConfig,
        scheme: String,
        path: String,
        downgrade: Boolean,
        autoDeleteZip: Boolean,
        launch: Boolean,
    ): OEntity? {
        // Picks between the two config-based paths; both take the same id lock.
        return when {
            launch -> launch(config, scheme, path, downgrade, autoDeleteZip)
            else -> install(config, scheme, path, downgrade, autoDeleteZip)
        }
    }

    /**
     * 根据指定的id，版本，url，md5等安装或升级
     */
    fun install(
        config: ResConfig,
        scheme: String,
        path: String,
        downgrade: Boolean,
        autoDeleteZip: Boolean
    ): OEntity? {
        // Keyed by config.id and config.version rather than the controller's current
        // configuration, with the source scheme, file path and downgrade flag passed to the chain.
        return runLockAction(config.id) {
            OrangeLog.dMask(
                TAG,
                "install from $scheme for [$config, $path]. downgrade = $downgrade" +
                        ", autoDeleteZip = $autoDeleteZip"
            )
            // Any cached entry for this exact version counts as installed, even one whose state is
            // 0.
            val entity = checkIdle(config.id, config.version)
            if (entity != null) {
                listener?.onInstalled(entity)
                return@runLockAction entity
            }
            val result = HandleChain.handle(handleChain.newContext(), HandleRequest().also {
                it.type = 7
                it.config = config
                it.scheme = scheme
                it.filePath = path
                it.downgrade = downgrade
                it.autoDeleteZip = autoDeleteZip
            })
            val newEntity = result.installResult
            OrangeLog.d(TAG, "install $config end. $newEntity")
            if (newEntity != null) {
                updateOrAddCacheState(newEntity)
                listener?.onInstalled(newEntity)
                removeOldWhenNewInstalled(
                    newEntity.config.id, newEntity.config.version,
                    settings.autoUninstallOld
                )
            } else {
                listener?.onError(config.id, result.error)
            }
            newEntity
        }
    }

    private fun launch(
        config: ResConfig,
        scheme: String,
        path: String,
        downgrade: Boolean,
        autoDeleteZip: Boolean
    ): OEntity? {
        // Mirrors the id-based launch but builds its request from the given config, scheme and
        // path; only installOrLaunch reaches it.
        return runLockAction(config.id) {
            OrangeLog.dMask(
                TAG,
                "launch from $scheme for [$config, $path]. downgrade = $downgrade" +
                        ", autoDeleteZip = $autoDeleteZip"
            )
            val entity = checkIdle(config.id, config.version)
            if (entity != null && entity.state == 1) {
                listener?.onLaunched(entity)
                return@runLockAction entity
            }
            val result = entity?.takeIf {
                it.state != 1
            }?.let {
                handleChain.relaunch(it, autoDeleteZip)
            } ?: let {
                HandleChain.handle(handleChain.newContext(), HandleRequest().also {
                    it.type = 15
                    it.config = config
                    it.scheme = scheme
                    it.filePath = path
                    it.downgrade = downgrade
                    it.autoDeleteZip = autoDeleteZip
                })
            }
            val newEntity = result.launchResult
            OrangeLog.d(TAG, "launch $config end. $newEntity")
            if (newEntity != null && newEntity.state == 1) {
                updateOrAddCacheState(newEntity)
                listener?.onLaunched(newEntity)
                removeOldWhenNewInstalled(
                    newEntity.config.id, newEntity.config.version,
                    settings.autoUninstallOld
                )
            } else {
                listener?.onError(config.id, result.error)
            }
            newEntity
        }
    }

    /**
     * Shares the single hook object with every plugin through reflection on a field named "hook";
     * a failure is only logged.
     */
    fun listen(plugin: Any) {
        try {
            ReflectUtil.writeField(plugin, "hook", hook)
        } catch (e: Exception) {
            OrangeLog.e(TAG, "listen $plugin failed. ${e.message}")
        }
    }

    /**
     * Clears the plugin's hook field so its later lifecycle calls no longer update cache state.
     */
    fun unListen(plugin: Any) {
        try {
            ReflectUtil.writeField(plugin, "hook", null)
        } catch (e: Exception) {
            OrangeLog.e(TAG, "unListen $plugin failed. ${e.message}")
        }
    }

    // Runs the action while holding a lock object kept per id
    private fun <T> runLockAction(id: String, action: () -> T): T {
        // The lockMap monitor covers only the lookup. The action then runs under the per-id
        // object, and nested calls for the same id reenter because Java monitors are reentrant.
        return synchronized(synchronized(lockMap) { lockMap.getOrPut(id) { Any() } }) {
            action()
        }
    }

    private fun scheduleDestroyMonitor() {
        val handler = workHandler ?: return
        // Runs the monitor again after recycleTime milliseconds, forming a loop on the work
        // thread.
        handler.postDelayed(this::runDestroyMonitor, settings.recycleTime)
    }

    /**
     * 设置list中id对应的对象的状态为最新值
     */
    private fun updateCacheState(id: String, version: Int, state: Int) {
        // Updates every matching entry. lastActiveTime is refreshed only for non-zero states, so a
        // destroy does not count as activity.
        synchronized(installCaches) {
            installCaches.forEach {
                if (it.config.id == id && it.config.version == version) {
                    it.state = state
                    if (state != 0) {
                        it.lastActiveTime = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    /**
     * 将最新的启动或者安装的结果更新管理，如果没有则添加，如果有则更新
     */
    private fun updateOrAddCacheState(entity: OEntity) {
        // Only the state is copied onto an existing entry. A new entry is added and, when
        // hostContext exists and the entity carries the expected context type, registered under
        // its id. Otherwise the return simply skips registration.
        synchronized(installCaches) {
            val existEntity = installCaches.find {
                it.config.id == entity.config.id && it.config.version == entity.config.version
            }
            if (existEntity != null) {
                existEntity.state = entity.state
            } else {
                entity.state = entity.state
                installCaches.add(entity)

                when (entity) {
                    is OPlugin -> {
                        val pluginContext = entity.pluginContext as? PluginContext ?: return
                        val context = hostContext ?: return
                        context.putPlugin(entity.config.id, pluginContext)
                    }
                    is OAarPatch -> {
                        val aarContext = entity.aarContext as? AarContext ?: return
                        val context = hostContext ?: return
                        context.putAar(entity.config.id, aarContext)
                    }
                    else -> return
                }
            }
        }
    }

    /**
     * Iterates a snapshot, so entries can be removed from the live list meanwhile. Each entity is
     * checked under its id lock and then the cache lock. Example: with recycleTime 600000 and the
     * last activity 700000 ms ago, a running entity the interceptor allows is destroyed, set to
     * state 0, optionally dropped, and reported.
     */
    private fun runDestroyMonitor() {
        if (settings.autoRecycle) {
            val snapshot = synchronized(installCaches) { installCaches.toList() }
            snapshot.forEach { entity ->
                runLockAction(entity.config.id) {
                synchronized(installCaches) {
                    val time = System.currentTimeMillis()
                    val idle = time - entity.lastActiveTime
                    if (idle > settings.recycleTime) {
                        val pluginId = entity.config.id
                        val version = entity.config.version
                        val interceptor = interceptor
                        if (entity.state == 1
                            && (interceptor == null || interceptor.canRecycle(pluginId, version))
                        ) {
                            val fact = settings.recycleTime
                            OrangeLog.d(
                                TAG,
                                "execute destroy $entity task if $idle > $fact"
                            )
                            if (destroy(entity)) {
                                entity.state = 0
                                if (settings.removeWhenDestroy
                                    && (interceptor == null || interceptor.canRemove(pluginId, version))
                                ) {
                                    installCaches.remove(entity)
                                    hostContext?.remove(pluginId)
                                }
                                listener?.onDestroyed(pluginId, version)
                            }
                        }
                    }
                }
                }
            }
        }
        // Rescheduled whether or not autoRecycle is set, so the loop keeps running.
        scheduleDestroyMonitor()
    }

    /**
     * Looks only at each id's current configuration and skips ids the controller cannot restore or
     * that have no updateTime. Example: with uninstallTime 30, an update 31 days old exceeds
     * 2,592,000,000 ms. If the interceptor is absent or allows it, uninstall then runs and still
     * refuses a running version.
     */
    private fun runUninstallCheck() {
        controller.allConfigurations?.forEach { ic ->
            ic.current?.let {
                if (!controller.canRestore(it.id)) {
                    OrangeLog.wMask(TAG, "$it not restored. so uninstall skip")
                    return@forEach
                }

                runLockAction(it.id) {
                    if (it.updateTime.isNotEmpty()) {
                        val elapse = Utils.currentTime() - Utils.parseTime(it.updateTime)
                        // fact only feeds the log line; the decision compares milliseconds
                        // directly.
                        val fact = elapse / ONE_DAY_TIME
                        val target = settings.uninstallTime
                        OrangeLog.dMask(
                            TAG,
                            "execute uninstall $it task if $fact > $target"
                        )
                        if (elapse > settings.uninstallTime * ONE_DAY_TIME
                            && (interceptor == null
                                    || interceptor!!.canUninstall(it.id, it.version))
                        ) {
                            uninstall(it.id, it.version)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "InstallManager"

        private const val ONE_DAY_TIME = 86_400_000L
        /**
         * Used as the delay before the one-shot uninstall check, not before any install.
         */
        private const val DELAY_AUTO_INSTALL = 1 * 60 * 1000L
    }
}
