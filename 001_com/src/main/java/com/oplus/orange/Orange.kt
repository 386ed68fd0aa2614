/*
 * Orange exposes the resource install manager API by forwarding each call to a collaborator that
 * Koin resolves lazily: configuration queries, invalid-file checks, initialization, listener and
 * interceptor setup, install, launch, uninstall, lifecycle and plugin dependency handling.
 * initOrange hands the shared initLatch to the initializer. The synchronous install, launch and
 * register calls, and the coroutine started by installAsync, first wait up to SYNC_AWAIT_TIME
 * seconds on that latch. They carry on whether or not it opened, because the await result is not
 * checked. Query and uninstall calls do not wait on the latch.
 */
package com.oplus.orange

import com.oplus.rensalia.base.thread.InstallThreadScope
import com.oplus.rensalia.configuration.data.IUnitInstallConfig
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.InstallState
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.config.UninstallConfig
import com.oplus.orange.dependency.PluginDependencyManager
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallConfig
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallOperator
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallQuery
import com.oplus.orange.interfaceorangeinstall.IOrangeLaunchOperator
import com.oplus.orange.interfaceorangeinstall.IOrangeLifecycleManager
import com.oplus.orange.interfaceorangeinstall.IOrangeUninstallOperator
import com.oplus.orange.interfaceorangeres.IOrangeResConfigQuery
import com.oplus.orange.interfaceorangeres.IOrangeResInitializer
import com.oplus.orange.interfaceorangeres.IOrangeResInvalidConfigManager
import com.oplus.orange.utils.FileManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rensalia.orange.api.InstallListener
import rensalia.orange.api.InstallManager
import rensalia.orange.api.InstallVerifier

/**
 *
 * [Orange]作为orange模块的入口类，提供基础的模块内部通向外部的能力
 *
 */
class Orange : InstallManager, KoinComponent {

    /**
     * Each collaborator is looked up through Koin only on first access, so building Orange does
     * not require these bindings to be resolvable yet.
     */
    private val configQuery by inject<IOrangeResConfigQuery>()
    private val invalidConfigManager by inject<IOrangeResInvalidConfigManager>()
    private val resInitializer by inject<IOrangeResInitializer>()
    private val installConfig by inject<IOrangeInstallConfig>()
    private val installOperator by inject<IOrangeInstallOperator>()
    private val launchOperator by inject<IOrangeLaunchOperator>()
    private val uninstallOperator by inject<IOrangeUninstallOperator>()
    private val lifecycleManager by inject<IOrangeLifecycleManager>()
    private val installQuery by inject<IOrangeInstallQuery>()

    /**
     * Count of one, so a single countDown releases every waiter at once; a CountDownLatch never
     * resets, so once it is open every later wait returns immediately.
     */
    private val initLatch = CountDownLatch(1)

    companion object {
        private const val TAG = "Orange"
        // Interpreted in seconds by every await call below.
        private const val SYNC_AWAIT_TIME = 2L
    }

    override fun getConfigValid(id: String, version: Long): Boolean {
        // A version is valid only if some recorded install entry for the id has exactly that
        // version after conversion to Long, so 3L matches an entry with version 3; an empty list
        // gives false.
        return installQuery.getInfoList(id).find { it.version.toLong() == version } != null
    }

    override fun initOrange(orangeResDirPath: String, orangeResConfigListPath: String?, forceOverwrite: Boolean) {
        resInitializer.initConfiguration(orangeResDirPath, orangeResConfigListPath, forceOverwrite, initLatch)
    }

    override fun isLocalInstalled(id: String): Boolean {
        // When no configuration exists, the safe call yields null, which does not equal INSTALLED,
        // so the result is false.
        return configQuery.getCurInstallConfiguration(id)?.state == InstallState.INSTALLED
    }

    override fun getLastConfiguration(id: String): InstallConfiguration? {
        return configQuery.getCurInstallConfiguration(id)
    }

    override fun getLocalInstalledVersion(id: String): Int {
        // -1 covers two cases: no configuration at all, or a configuration whose state is anything
        // other than INSTALLED.
        return configQuery.getCurInstallConfiguration(id)?.let {
            if (it.state == InstallState.INSTALLED) it.version else -1
        } ?: -1
    }

    override fun getAllInstalledVersion(id: String): List<Int> {
        return installQuery.getInfoList(id).map { it.version }
    }

    override fun isLocalFileValid(id: String): Boolean {
        return invalidConfigManager.checkFileStateValid(id)
    }

    override fun setInterceptor(i: InstallVerifier) {
        installConfig.setInterceptor(i)
    }

    override fun setListener(listener: InstallListener?) {
        installConfig.setListener(listener)
    }

    override fun getSupportList(): ArrayList<ResConfig> {
        return configQuery.getConfigList()
    }

    override fun destroy(id: String) {
        lifecycleManager.destroy(id)
    }

    override fun deleteTrashFile() {
        FileManager.deleteAllTrashFile()
    }

    override fun batchUninstall(configList: List<IUnitInstallConfig>) {
        uninstallOperator.batchUninstall(configList)
    }

    override fun uninstallSpecific(id: String, version: Int) {
        uninstallOperator.uninstall(UninstallConfig(id, version))
    }

    override fun launchSync(id: String, autoDeleteZip: Boolean): ResInstance? {
        // Returns after at most two seconds even if the latch is still closed, and the launch then
        // runs regardless.
        initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
        return launchOperator.launch(id, autoDeleteZip)
    }

    override fun launchIdSpecSync(id: String, version: Int): ResInstance? {
        initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
        return launchOperator.launchFromHistory(id, version)
    }

    override fun installSync(id: String, autoDeleteZip: Boolean): ResInstance? {
        initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
        return installOperator.install(id, autoDeleteZip)
    }

    override fun installSync(filePath: String, config: ResConfig, autoDeleteZip: Boolean): Pair<ResInstance?, Int> {
        initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
        return installOperator.install(config, filePath, false, autoDeleteZip)
    }

    override fun installAsync(id: String, autoDeleteZip: Boolean) {
        // The wait happens inside the coroutine, so the caller is never blocked, and the install
        // result is dropped.
        InstallThreadScope.INSTALL.launch {
            initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
            installOperator.install(id, autoDeleteZip)
        }
    }

    override fun uninstallBelowSpec(id: String, version: Int) {
        uninstallOperator.uninstallOld(id, version)
    }

    override fun getConfigurationFileSize(id: String): Long {
        // A missing configuration is reported as size 0 rather than as an error.
        return configQuery.getCurInstallConfiguration(id)?.sourceSize ?: 0L
    }

    override fun register(filePath: String, config: ResConfig, overwrite: Boolean): Int {
        initLatch.await(SYNC_AWAIT_TIME, TimeUnit.SECONDS)
        return installOperator.register(filePath, config, overwrite)
    }

    override fun getConfigurationVersion(id: String, judgeState: Boolean): Int {
        // With judgeState, a state whose id is 0 or below gives -1. For example, version 5 with
        // state id 0 returns -1, but it returns 5 when judgeState is false. This is a looser test
        // than the INSTALLED check in getLocalInstalledVersion.
        val configuration = configQuery.getCurInstallConfiguration(id) ?: return -1
        return if (judgeState) {
            if (configuration.state.id > 0) configuration.version else -1
        } else {
            configuration.version
        }
    }

    override fun updatePluginDependency() {
        dependencyManager.updateDependency()
    }

    /**
     * Declared after its only use, but this is safe because inject is lazy and resolves only when
     * updatePluginDependency first reads it.
     */
    private val dependencyManager by inject<PluginDependencyManager>()
}
